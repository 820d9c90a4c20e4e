/* Stand-in for the native bootrom library (libbootrom): a plain board on this machine, for running the program without hardware. */
#include "board.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static board_print_fn print_cb;
static board_cancel_fn cancel_cb;
static int ddr_only, port_kept;

/* After a boot download over the board's port the library keeps that port open: commands sent on a handle no open
 * call returned reach the board there. */
static int chan(int64_t h)
{
    int ch = board_channel(h);
    return ch < 0 && port_kept ? CH_SERIAL : ch;
}

void Uart_RegisterPrint(board_print_fn f) { print_cb = f; }
void Uart_RegisterCancel(board_cancel_fn f) { cancel_cb = f; }
void RegisterPrint(board_print_fn f) { print_cb = f; }
void RegisterCancel(board_cancel_fn f) { cancel_cb = f; }

/* The board's port is the one port there is: "name", 0 = done. */
int ScanSerialPort(char *buf, int len)
{
    if (buf && len > 0)
        snprintf(buf, len, "%s", board_port());
    return 0;
}

int GetSerialPortList(char *buf, int size) { return ScanSerialPort(buf, size) == 0; }
int64_t CreateSerialComm(const char *port) { return board_open_serial(port) ? BOARD_HANDLE(CH_SERIAL) : 0; }
int64_t OpenSerialComm(const char *port, int baud) { (void)baud; return CreateSerialComm(port); }
/* A serial-port server bridges to the board's port; nothing is reached over the network. */
int64_t CreateSerialPortServer(const char *ip, int port) { (void)ip; (void)port; return CreateSerialComm(board_port()); }
int64_t CreateUdpSocket(const char *ip, int port) { (void)ip; (void)port; return BOARD_HANDLE(CH_UDP); }
int64_t OpenUsbDevice(int vid, int pid, const char *id) { (void)vid; (void)pid; (void)id; return BOARD_HANDLE(CH_USB); }

static int close_handle(int64_t h)
{
    if (board_channel(h) < 0)
        return -1;
    board_close(board_channel(h));
    return 0;
}

int DestroySerialComm(int64_t h) { return close_handle(h); }
int CloseSocket(int64_t h) { return close_handle(h); }
int DestroyDevice(int64_t h) { return close_handle(h); }

/* Sends a command and waits for its end: 1 when it ends with [EOT](OK); a command that asks to be confirmed is
 * answered yes. The reply stays to be received. */
int SendData(int64_t h, const char *data, int len, int timeout)
{
    (void)timeout;
    int ch = chan(h), r = ch >= 0 && data ? board_exec(ch, data, len) : 0;
    return (r == 2 ? board_exec(ch, "y", 1) : r) == 1;
}

int SendCmd(int64_t h, const char *cmd, int len, int a, int b) { (void)a; (void)b; return SendData(h, cmd, len, 0); }

int SendDataNoReply(int64_t h, const char *data, int len)
{
    if (chan(h) < 0 || !data)
        return 0;
    board_exec(chan(h), data, len);
    return 1;
}

int UdpSendData(int64_t h, const char *data, int len) { return SendDataNoReply(h, data, len); }
int SendBytes(int64_t h, const uint8_t *buf, int len) { return chan(h) >= 0 && buf && board_input(chan(h), buf, len); }

static int receive(int64_t h, uint8_t *buf, int len)
{
    return chan(h) < 0 || !buf ? 0 : board_read(chan(h), buf, len, 20);
}

int RecevieData(int64_t h, uint8_t *buf, int len) { return receive(h, buf, len) > 0; }
int RecevieBytes(int64_t h, uint8_t *buf, int len) { return receive(h, buf, len) > 0; }
int RecvCmd(int64_t h, uint8_t *buf, int len) { return receive(h, buf, len) > 0; }
int UdpRecevieData(int64_t h, uint8_t *buf, int len) { return receive(h, buf, len); }

int UdpDownloadFile(int64_t h, const char *path, int addr) { return board_channel(h) >= 0 && board_load((uint32_t)addr, path); }
int DownloadData(int64_t h, const char *path, int addr) { return UdpDownloadFile(h, path, addr); }
int DownloadEX(int64_t h, const char *path, int64_t addr, int64_t len) { (void)len; return board_channel(h) >= 0 && board_load(addr, path); }
int Ymodem_load(int64_t h, int mode, const char *path) { (void)mode; return board_channel(h) >= 0 && board_load(0, path); }
/* Sends len bytes of the board's memory at addr (where a read command put them) into the file. */
int Xmodem_upload(int64_t h, int ddr, int addr, int len, const char *path)
{
    (void)ddr;
    return board_channel(h) >= 0 && board_save((uint32_t)addr, (uint32_t)len, path);
}
int UploadFile(int64_t h, int storage, int64_t addr, int64_t size, const char *path)
{
    (void)storage;
    return board_channel(h) >= 0 && board_flash_save(addr, size, path);
}
int UploadFileByUsbTftp(int64_t h, const char *path) { return board_channel(h) >= 0 && board_save(0, 0, path); }

static int boot(const char *port, const char *image, int to_flash, int64_t *ddr, int *err)
{
    int64_t addr = 0;
    int e = 0, ok = board_boot(port, image, to_flash, print_cb, cancel_cb, &addr, &e);
    if (ok && ddr)
        *ddr = addr;
    port_kept |= ok && port && !strcmp(port, board_port());
    if (err)
        *err = e;
    return ok;
}

int bootrom_BootDownloadEx(const char *port, int baud, int level, int netMode, int usb2Net, const char *image,
                           int64_t *ddr, int *err)
{
    (void)baud; (void)level; (void)netMode; (void)usb2Net;
    return boot(port, image, 0, ddr, err);
}

int bootromBootDownloadByNetworkEx(const char *ip, int port, int protocol, int netMode, int usb2Net, const char *image,
                                   int64_t *ddr, int *err)
{
    (void)ip; (void)port; (void)protocol; (void)netMode; (void)usb2Net;
    return boot(NULL, image, 0, ddr, err);
}

int bootrom_BootDownload(const char *port, int baud, int level, const char *image, int *err, int64_t *ddr, int *ret)
{
    (void)baud; (void)level; (void)ret;
    return boot(port, image, 0, ddr, err);
}

int Bootrom_BootDownloadReboot(const char *port, int baud, int level, const char *image, int *err, int64_t *ddr, int *ret)
{
    return bootrom_BootDownload(port, baud, level, image, err, ddr, ret);
}

int Bootrom_BootDownloadByNetwork(const char *ip, short port, int protocol, int timeout, const char *image, int *err,
                                  int64_t *ddr, int *ret)
{
    (void)ip; (void)port; (void)protocol; (void)timeout; (void)ret;
    return boot(NULL, image, 0, ddr, err);
}

int bootrom_BootDownloadByName(const char *port, int baud, int level, const char *image, const char *flash,
                               const char *dir, int *err, int64_t *ddr, int *ret)
{
    (void)flash; (void)dir;
    return bootrom_BootDownload(port, baud, level, image, err, ddr, ret);
}

int Bootrom_BootDownloadByNetworkAndName(const char *ip, short port, int protocol, int netMode, const char *image,
                                         const char *flash, const char *dir, int *err, int64_t *ddr, int *ret)
{
    (void)netMode; (void)flash; (void)dir;
    return Bootrom_BootDownloadByNetwork(ip, port, protocol, 0, image, err, ddr, ret);
}

/* The image runs in DDR (media type 1), else it is written to the flash from offset 0 and booted: 1 done, 0 boot not
 * run (cancelled), 2 no image, 4 no port, 13 boot failure. */
int BootromBootDownload(int64_t h, const char *path)
{
    int e = 4;
    if (board_channel(h) >= 0 && board_boot(NULL, path, !ddr_only, print_cb, cancel_cb, NULL, &e))
        return 1;
    return e == 0x100 ? 0 : e;
}

int BootromBootDownloadEX(int64_t h, const char *path, int64_t addr, int64_t mask)
{
    (void)addr; (void)mask;
    return BootromBootDownload(h, path) == 1;
}

int SendReset(int64_t h)
{
    if (board_channel(h) < 0)
        return 0;
    board_reset();
    return 1;
}

/* An all-in-one image is written whole from the start of the flash: one partition. */
int ParsePartition(const char *path, char *out, int len)
{
    FILE *f = path ? fopen(path, "rb") : NULL;
    int ok = f && fgetc(f) != EOF;
    if (f)
        fclose(f);
    if (ok && out && len > 0)
        snprintf(out, len, "all");
    return ok;
}

int64_t GetBootDdrAddr(int64_t h) { (void)h; return board_ram_base(); }
int IsCa(int64_t h) { (void)h; return 0; }
void SetDdrOrFlash(int type) { ddr_only = type == 1; }
/* Settings of the real transfer that the board on this machine has no use for. */
void SetChipType(int alg, int chip) { (void)alg; (void)chip; }
void SetReboot(int disable) { (void)disable; }
void SetDllPath(const char *path) { (void)path; }
void SetTypeFrameFrequency(int frequency) { (void)frequency; }
void SetTypeFrameTimeout(int timeout) { (void)timeout; }
void SetBeforeBurningDelayTime(int seconds) { (void)seconds; }
void SetBurnFileIndex(int index) { (void)index; }
void SetSerialParam(int parity, int stop) { (void)parity; (void)stop; }

/* ---- splitting an Android sparse image on this host into sparse pieces that each fit the board's free RAM ---- */

static int64_t packet_size = 32 << 20;
static char piece_list[30000];

void SetPacketSize(int size)
{
    if (size > 0)
        packet_size = size;
}

static void put16(uint8_t *p, uint32_t v) { p[0] = v; p[1] = v >> 8; }
static void put32(uint8_t *p, uint32_t v) { put16(p, v); put16(p + 2, v >> 16); }
static uint32_t get(const uint8_t *p, int n) { uint32_t v = 0; while (n--) v = v << 8 | p[n]; return v; }

/* A chunk of blocks blocks with the data bytes that follow its header. */
static void chunk(FILE *out, uint32_t type, uint32_t blocks, uint32_t data)
{
    uint8_t h[12] = { 0 };
    put16(h, type);
    put32(h + 4, blocks);
    put32(h + 8, 12 + data);
    fwrite(h, 1, 12, out);
}

/* Ends a piece: skips to the image's end, counts its chunks and lists it as "length,path,". */
static int end_piece(FILE *out, uint8_t *hdr, uint32_t chunks, uint64_t at, uint32_t total, const char *name)
{
    if (at < total) {
        chunk(out, 0xCAC3, total - (uint32_t)at, 0);
        chunks++;
    }
    put32(hdr + 20, chunks);
    long len = ftell(out);
    int ok = fseek(out, 0, SEEK_SET) == 0 && fwrite(hdr, 1, 28, out) == 28;
    ok = !fclose(out) && ok;
    size_t used = strlen(piece_list);
    return ok && snprintf(piece_list + used, sizeof piece_list - used, "%ld,%s,", len, name) < (int)(sizeof piece_list - used);
}

/* Cuts the sparse image at path into path.1, path.2, ... of at most the packet size each; every piece holds the whole
 * image's blocks, with the others skipped. 1 done. */
int SplitSparseFile(const char *path, const char *fileSystem, int64_t start, int64_t length)
{
    (void)fileSystem; (void)start; (void)length;
    uint8_t hdr[28], h[12], *buf = malloc(1 << 20);
    char name[4200];
    FILE *in = path ? fopen(path, "rb") : NULL, *out = NULL;
    int ok = buf && in && fread(hdr, 1, 28, in) == 28 && get(hdr, 4) == 0xED26FF3A && get(hdr + 10, 2) == 12
          && fseek(in, get(hdr + 8, 2), SEEK_SET) == 0;
    uint32_t blk = ok ? get(hdr + 12, 4) : 0, total = get(hdr + 16, 4), chunks = get(hdr + 20, 4), out_chunks = 0;
    uint64_t at = 0, room = 0;
    int pieces = 0;
    piece_list[0] = 0;
    put16(hdr + 8, 28);
    for (uint32_t i = 0; ok && i < chunks; i++) {
        ok = fread(h, 1, 12, in) == 12 && blk && (uint64_t)blk * 4 + 64 < (uint64_t)packet_size;
        uint32_t type = get(h, 2), blocks = type == 0xCAC4 ? 0 : get(h + 4, 4), data = get(h + 8, 4) - 12;
        while (ok && blocks) {
            uint32_t n = blocks, bytes = data;
            if (type == 0xCAC1) { /* raw data is cut where the piece is full */
                uint64_t fit = room > 24 + 2 * 12 ? (room - 24 - 2 * 12) / blk : 0;
                n = fit < blocks ? (uint32_t)fit : blocks;
                bytes = n * blk;
            }
            if (!out || (type == 0xCAC1 ? !n : room < 12 + bytes + 12)) {
                if (out && !(ok = end_piece(out, hdr, out_chunks, at, total, name)))
                    break;
                snprintf(name, sizeof name, "%s.%d", path, ++pieces);
                out = fopen(name, "wb+");
                out_chunks = 0;
                room = packet_size - 28;
                ok = out && fwrite(hdr, 1, 28, out) == 28;
                if (ok && at) {
                    chunk(out, 0xCAC3, (uint32_t)at, 0);
                    out_chunks++;
                    room -= 12;
                }
                continue;
            }
            chunk(out, type, n, bytes);
            for (uint32_t k = 0; ok && k < bytes; k += 1 << 20) {
                size_t m = bytes - k < (1u << 20) ? bytes - k : 1u << 20;
                ok = fread(buf, 1, m, in) == m && fwrite(buf, 1, m, out) == m;
            }
            out_chunks++;
            room -= 12 + bytes;
            at += n;
            blocks -= n;
            data -= bytes;
        }
        if (ok && data) /* a CRC chunk is dropped: it covers the whole image */
            ok = fseek(in, data, SEEK_CUR) == 0;
    }
    if (out)
        ok = end_piece(out, hdr, out_chunks, at, total, name) && ok;
    if (in)
        fclose(in);
    free(buf);
    return ok && pieces;
}

/* The pieces of the last split: "length,path,length,path,". */
int GetSparseFileXmlList(const char *path, char *list)
{
    (void)path;
    if (list)
        strcpy(list, piece_list);
    return piece_list[0] != 0;
}
