/* Stand-in for the native unified burn library (libburn): a plain board on this machine, for running the program without hardware. */
#include "board.h"

static board_print_fn print_cb;
static board_cancel_fn cancel_cb;

void RegisterCallback(board_print_fn print, board_cancel_fn cancel, void (*progress)(int64_t, int))
{
    (void)progress;
    print_cb = print;
    cancel_cb = cancel;
}

/* 0 = failed everywhere. */
int64_t OpenUsb(int alg, int lib, const char *path, int id, int spark)
{
    (void)alg; (void)lib; (void)path; (void)id; (void)spark;
    return BOARD_HANDLE(CH_USB);
}

int64_t OpenJtag(int lib, const char *target, const char *iface, const char *g, int speed, int port, const char *dir)
{
    (void)lib; (void)target; (void)iface; (void)g; (void)speed; (void)port; (void)dir;
    return BOARD_HANDLE(CH_JTAG);
}

int BootDownload(int64_t h, const char *path, int64_t entry, int trDll, const char *trDir, int spark)
{
    (void)entry; (void)trDll; (void)trDir; (void)spark;
    int err = 0;
    return board_channel(h) >= 0 && board_boot(NULL, path, 0, print_cb, cancel_cb, NULL, &err);
}

/* Writes the file at szFilePath to the flash from the start address. */
int DownloadToFlash(int64_t h, const char *flag, const char *path, const char *meta, int64_t start, int64_t timeout,
                    int level, int spark)
{
    (void)flag; (void)meta; (void)timeout; (void)level; (void)spark;
    return board_channel(h) >= 0 && board_flash_file(start, path, 0);
}

int EraseFlash(int64_t h, int64_t addr, int64_t size) { return board_channel(h) >= 0 && board_flash_erase(addr, size); }
int UploadFile(int64_t h, int64_t addr, int64_t size, const char *path) { return board_channel(h) >= 0 && board_flash_save(addr, size, path); }

int Reset(int64_t h)
{
    if (board_channel(h) < 0)
        return 0;
    board_reset();
    return 1;
}

int DestroyDevice(int64_t h) { return board_channel(h) >= 0; }
/* Settings of the real transfer that the board on this machine has no use for. */
void SetChipType(int type) { (void)type; }
void SetSparkLinkParameters(int a, int b, int c, int d, int e) { (void)a; (void)b; (void)c; (void)d; (void)e; }
