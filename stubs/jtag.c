/* Stand-in for the native JTAG library (libjtag): a plain board on this machine, for running the program without hardware. */
#include "board.h"
#include <stdio.h>

static void (*print_cb)(const char *info, const char *debug);
static int (*cancel_cb)(void);
static int clock_khz, signal_test; /* the adapter's clock; its test signal on the JTAG lines instead of the board */

void jtag_RegisterPrint(void (*f)(const char *, const char *)) { print_cb = f; }
void jtag_RegisterCancel(int (*f)(void)) { cancel_cb = f; }

static void print_step(int step, const char *port, const char *info, const char *debug, int ok)
{
    (void)step; (void)port; (void)ok;
    if (print_cb)
        print_cb(info, debug);
}

/* Loads the boot image into the board at the adapter's clock and runs it; *ramAddr is the RAM base. */
int jtag_BootDownload(int chip, const char *port, int flashMode, int64_t *ramAddr, const char *image, const char *ini,
                      int *endAddr)
{
    (void)chip; (void)port; (void)flashMode; (void)ini; (void)endAddr;
    char text[64];
    int err = 0;
    snprintf(text, sizeof text, signal_test ? "JTAG test signal running\r\n" : "JTAG clock: %d kHz\r\n", clock_khz);
    print_step(0, NULL, text, NULL, !signal_test);
    return !signal_test && board_boot(NULL, image, 0, print_step, cancel_cb, ramAddr, &err);
}

/* Runs the command and returns its whole reply. */
const char *jtag_SendCmd(const uint8_t *cmd, int len, int64_t timeout)
{
    static char reply[65536];
    (void)timeout;
    board_exec(CH_JTAG, (const char *)cmd, len);
    reply[board_read(CH_JTAG, (uint8_t *)reply, sizeof reply - 1, 0)] = 0;
    return reply;
}

const char *jtag_SendCmd_Semihosting(const uint8_t *cmd, int len, int64_t timeout) { return jtag_SendCmd(cmd, len, timeout); }
int jtag_LoadFile(const char *path, int64_t addr) { return board_load(addr, path); }
int jtag_DumpFile(const char *path, int64_t addr, int64_t len) { return len > 0 && board_save(addr, len, path); }
void jtag_Release(void) { board_close(CH_JTAG); }
int jtag_StartSignalTest(void) { return signal_test = 1; }
int jtag_StopSignalTest(void) { signal_test = 0; return 1; }
void jtag_SetFrequency(int frequency) { clock_khz = frequency; }
/* A setting of the real adapter that the board on this machine has no use for. */
void jtag_SetFT2232Chip(int chip) { (void)chip; }
