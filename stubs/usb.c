/* Stand-in for the native USB libraries (libvendorusb; libandroidusb when built with -DANDROID_USB): a plain board on this machine, for running the program without hardware. */
#include "board.h"
#include <stdio.h>

static void (*print_cb)(const char *info, const char *debug);
static int (*cancel_cb)(void);

void RegisterPrint(void (*f)(const char *, const char *)) { print_cb = f; }
void RegisterCancel(int (*f)(void)) { cancel_cb = f; }

static int done(int ok, const char *what, const char *path)
{
    char text[4200];
    snprintf(text, sizeof text, "%s %s: %s\r\n", what, path ? path : "", ok ? "OK" : "failed");
    if (print_cb)
        print_cb(text, ok ? "100%" : NULL);
    return ok;
}

/* 0 = opened: the board is attached. */
#ifdef ANDROID_USB
int USB_Open(int64_t *h, int useSerial, const char *serial)
{
    (void)useSerial; (void)serial;
#else
int USB_Open(int64_t *h, int vid, int pid)
{
    (void)vid; (void)pid;
#endif
    if (h)
        *h = BOARD_HANDLE(CH_USB);
    return 0;
}

void USB_Close(int64_t h)
{
    if (board_channel(h) == CH_USB)
        board_close(CH_USB);
}

int USB_SendData(int64_t h, const uint8_t *buf, int len, int timeout)
{
    (void)timeout;
    return board_channel(h) == CH_USB && buf && board_input(CH_USB, buf, len) ? len : 0;
}

int USB_RecvData(int64_t h, uint8_t *buf, int len, int timeout)
{
    return board_channel(h) == CH_USB && buf ? board_read(CH_USB, buf, len, timeout < 100 ? timeout : 100) : 0;
}

/* The file into RAM at the address (0: the RAM base): 1 done. */
int USB_DownloadFile(int64_t h, const char *path, int addr)
{
    return done(board_channel(h) == CH_USB && board_load((uint32_t)addr, path), "Download", path);
}

#ifdef ANDROID_USB
int USB_DownloadFileGpt(int64_t h, const char *path)
{
    return done(board_channel(h) == CH_USB && board_gpt_file(path), "Download", path);
}

int USB_UploadFile(int64_t h, const char *path, int addr, int len)
{
    return done(board_channel(h) == CH_USB && board_save((uint32_t)addr, (uint32_t)len, path), "Upload", path);
}

int USB_EraseFlash(int64_t h, int off, int len, int type)
{
    (void)type;
    return board_channel(h) == CH_USB && board_flash_erase((uint32_t)off, (uint32_t)len);
}

int USB_EraseGptPartiton(int64_t h, const char *name, int level)
{
    (void)level;
    return board_channel(h) == CH_USB && name && board_gpt_erase(name);
}
#else
int USB_Open_Multiple(int64_t *h, int vid, int pid, int number) { (void)number; return USB_Open(h, vid, pid); }

/* The RAM the board's pending "usbtftp ... LEN" request names, into the file. */
int USB_UploadFile(int64_t h, const char *path)
{
    return done(board_channel(h) == CH_USB && board_save(0, 0, path), "Upload", path);
}
#endif
