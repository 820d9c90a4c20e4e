/* Stand-in for the board behind the native libraries: one plain board on this machine (RAM, a flash image file,
 * a U-Boot style command interpreter, a TFTP client), for running the program without hardware.
 * Settings (environment): BOARD_FLASH (flash image file, default $TMPDIR/board-flash.img), BOARD_FLASH_SIZE,
 * BOARD_MEDIA (emmc, nand, spi, ufs or ssd), BOARD_RAM_BASE, BOARD_RAM_SIZE, BOARD_SERIAL_PORT (default ttyBOARD0),
 * BOARD_TFTP_SERVER (default 127.0.0.1), BOARD_TFTP_PORT (default 69), BOARD_USBTFTP (the board's usbtftp
 * requests, "get ADDR FILE;put ADDR FILE LEN"); BOARD_MEDIA, BOARD_RAM_SIZE and BOARD_FLASH_SIZE are read again at
 * each reset. */
#define _GNU_SOURCE
#include "board.h"
#include <arpa/inet.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/mman.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define HWPART_SIZE 0x400000ULL
typedef int (*answer_fn)(const char *line);

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t more = PTHREAD_COND_INITIALIZER;
static pthread_once_t once = PTHREAD_ONCE_INIT;
static int cur, fresh, hwpart, just_booted, framed, load_mode, usb_req, pending_ch, plain_usb;
static uint64_t ram_base, ram_size, flash_size, load_addr, load_len, put_addr, put_len, scrub_off, scrub_len;
static uint8_t *ram;
static char media[8], flash_path[4096], port_name[256], env[16][256];
static int flash_fd[4] = { -1, -1, -1, -1 };
static answer_fn pending;
static struct { uint8_t *buf; size_t len, cap; } out[CH_COUNT];
static struct { char name[40]; uint64_t first, last; } gpt[128];
static int gpt_n, gpt_stage, gpt_next;
static char line[CH_COUNT][1024];
static int line_len[CH_COUNT];
static size_t i2c_mirrored; /* how much of the I2C output the serial console has printed too */

static uint64_t env_num(const char *name, uint64_t def)
{
    const char *v = getenv(name);
    return v && *v ? strtoull(v, NULL, 0) : def;
}

static const char *env_str(const char *name, const char *def)
{
    const char *v = getenv(name);
    return v && *v ? v : def;
}

static void settings(void)
{
    ram_base = env_num("BOARD_RAM_BASE", 0x80000000ULL);
    ram_size = env_num("BOARD_RAM_SIZE", 0x10000000ULL);
    flash_size = env_num("BOARD_FLASH_SIZE", 0x40000000ULL);
    snprintf(media, sizeof media, "%s", env_str("BOARD_MEDIA", "emmc"));
    snprintf(port_name, sizeof port_name, "%s", env_str("BOARD_SERIAL_PORT", "ttyBOARD0"));
    if (getenv("BOARD_FLASH") && *getenv("BOARD_FLASH"))
        snprintf(flash_path, sizeof flash_path, "%s", getenv("BOARD_FLASH"));
    else
        snprintf(flash_path, sizeof flash_path, "%s/board-flash.img", env_str("TMPDIR", "/tmp"));
    ram = calloc(1, ram_size);
}

static void init(void)
{
    pthread_once(&once, settings);
}

int board_channel(int64_t handle)
{
    return handle >= BOARD_HANDLE(0) && handle < BOARD_HANDLE(CH_COUNT) ? (int)(handle - BOARD_HANDLE(0)) : -1;
}

static void put(int ch, const void *p, size_t n)
{
    if (out[ch].len + n > out[ch].cap) {
        out[ch].cap = (out[ch].len + n) * 2 + 256;
        out[ch].buf = realloc(out[ch].buf, out[ch].cap);
    }
    memcpy(out[ch].buf + out[ch].len, p, n);
    out[ch].len += n;
    pthread_cond_broadcast(&more);
}

static void sayc(int ch, const char *fmt, ...)
{
    char b[2048];
    va_list a;
    va_start(a, fmt);
    int n = vsnprintf(b, sizeof b, fmt, a);
    va_end(a);
    if (fresh && ch == cur) { /* a reply starts with a carriage return */
        put(ch, "\r", 1);
        fresh = 0;
    }
    put(ch, b, n < (int)sizeof b ? n : (int)sizeof b - 1);
}
#define say(...) sayc(cur, __VA_ARGS__)

static uint32_t le(const uint8_t *p, int n)
{
    uint32_t v = 0;
    while (n--)
        v = v << 8 | p[n];
    return v;
}

static unsigned crc16(const uint8_t *p, int n) /* CRC-16/XMODEM, the frames' CRC */
{
    unsigned crc = 0;
    while (n-- > 0) {
        crc ^= (unsigned)*p++ << 8;
        for (int i = 0; i < 8; i++)
            crc = crc & 0x8000 ? (crc << 1) ^ 0x1021 : crc << 1;
    }
    return crc & 0xFFFF;
}

/* ---- RAM and flash ---- */

static uint8_t *ram_at(uint64_t addr, uint64_t n)
{
    if (addr < ram_base || addr - ram_base > ram_size || n > ram_size - (addr - ram_base)) {
        say("Bad RAM address 0x%llx size 0x%llx (RAM 0x%llx + 0x%llx)\r\n", (unsigned long long)addr,
            (unsigned long long)n, (unsigned long long)ram_base, (unsigned long long)ram_size);
        return NULL;
    }
    return ram + (addr - ram_base);
}

static uint64_t dev_size(void)
{
    return hwpart ? HWPART_SIZE : flash_size;
}

static int flash_rw(int wr, uint64_t off, void *p, uint64_t n)
{
    if (flash_fd[hwpart] < 0) {
        char path[4200];
        snprintf(path, sizeof path, hwpart ? "%s.boot%d" : "%s", flash_path, hwpart);
        int fd = open(path, O_RDWR | O_CREAT, 0644);
        if (fd >= 0 && lseek(fd, 0, SEEK_END) < (off_t)dev_size() && ftruncate(fd, dev_size()) < 0) {
            close(fd);
            fd = -1;
        }
        if (fd < 0) {
            say("Cannot open the flash image %s\r\n", path);
            return 0;
        }
        flash_fd[hwpart] = fd;
    }
    if (off > dev_size() || n > dev_size() - off) {
        say("0x%llx + 0x%llx is beyond the flash (0x%llx bytes)\r\n", (unsigned long long)off,
            (unsigned long long)n, (unsigned long long)dev_size());
        return 0;
    }
    for (uint64_t done = 0; done < n;) {
        ssize_t r = wr ? pwrite(flash_fd[hwpart], (uint8_t *)p + done, n - done, off + done)
                       : pread(flash_fd[hwpart], (uint8_t *)p + done, n - done, off + done);
        if (r <= 0) {
            say("Flash image I/O error\r\n");
            return 0;
        }
        done += r;
    }
    return 1;
}

static int flash_fill(uint64_t off, uint64_t n, uint32_t pattern)
{
    static uint32_t buf[16384];
    for (int i = 0; i < 16384; i++)
        buf[i] = pattern;
    for (uint64_t done = 0; done < n; done += sizeof buf)
        if (!flash_rw(1, off + done, buf, n - done < sizeof buf ? n - done : sizeof buf))
            return 0;
    return 1;
}

static int erase_value(void)
{
    return !strcmp(media, "nand") || !strcmp(media, "spi") ? 0xFF : 0;
}

/* Writes an Android sparse image expanded, anything else as it is. */
static int flash_write(uint64_t off, const uint8_t *p, uint64_t n)
{
    if (n < 28 || le(p, 4) != 0xED26FF3A)
        return flash_rw(1, off, (void *)p, n);
    uint32_t chunk_hdr = le(p + 10, 2), blk = le(p + 12, 4), chunks = le(p + 20, 4);
    const uint8_t *q = p + le(p + 8, 2), *end = p + n;
    for (uint32_t i = 0; i < chunks; i++) {
        if (q + chunk_hdr > end)
            return 0;
        uint32_t type = le(q, 2), total = le(q + 8, 4);
        uint64_t size = (uint64_t)le(q + 4, 4) * blk;
        const uint8_t *data = q + chunk_hdr;
        if ((type == 0xCAC1 && (data + size > end || !flash_rw(1, off, (void *)data, size)))
            || (type == 0xCAC2 && (data + 4 > end || !flash_fill(off, size, le(data, 4))))
            || type < 0xCAC1 || type > 0xCAC4) {
            say("Bad sparse chunk %u\r\n", i);
            return 0;
        }
        off += type == 0xCAC4 ? 0 : size;
        q += total;
    }
    return 1;
}

int64_t board_ram_base(void)
{
    init();
    return (int64_t)ram_base;
}

/* Maps a file for reading; *n is its size. */
static uint8_t *map_file(const char *path, uint64_t *n)
{
    struct stat st;
    int fd = path ? open(path, O_RDONLY) : -1;
    void *p = MAP_FAILED;
    if (fd >= 0 && fstat(fd, &st) == 0) {
        *n = st.st_size;
        p = st.st_size ? mmap(NULL, st.st_size, PROT_READ, MAP_PRIVATE, fd, 0) : (void *)"";
    }
    if (fd >= 0)
        close(fd);
    if (p == MAP_FAILED)
        say("Cannot read %s\r\n", path ? path : "(no file)");
    return p == MAP_FAILED ? NULL : p;
}

static void unmap(uint8_t *p, uint64_t n)
{
    if (p && n)
        munmap(p, n);
}

static int save_file(const char *path, const uint8_t *p, uint64_t n, uint64_t off)
{
    FILE *f = path ? fopen(path, "wb") : NULL;
    int ok = f != NULL;
    uint8_t buf[65536];
    for (uint64_t done = 0; ok && done < n;) {
        uint64_t k = n - done < sizeof buf ? n - done : sizeof buf;
        ok = p ? fwrite(p + done, 1, k, f) == k : flash_rw(0, off + done, buf, k) && fwrite(buf, 1, k, f) == k;
        done += k;
    }
    if (f && fclose(f))
        ok = 0;
    if (!ok)
        say("Cannot write %s\r\n", path ? path : "(no file)");
    return ok;
}

int board_load(uint64_t addr, const char *path)
{
    pthread_mutex_lock(&lock);
    init();
    uint64_t n = 0;
    uint8_t *p = map_file(path, &n), *dst = p ? ram_at(addr ? addr : ram_base, n) : NULL;
    if (dst)
        memcpy(dst, p, n);
    unmap(p, n);
    pthread_mutex_unlock(&lock);
    return dst != NULL;
}

int board_save(uint64_t addr, uint64_t len, const char *path)
{
    pthread_mutex_lock(&lock);
    init();
    if (!addr && !len) {
        addr = put_addr;
        len = put_len;
    }
    uint8_t *p = len ? ram_at(addr, len) : NULL;
    int ok = p && save_file(path, p, len, 0);
    pthread_mutex_unlock(&lock);
    return ok;
}

static int flash_file(uint64_t off, const char *path, uint64_t max)
{
    uint64_t n = 0;
    uint8_t *p = map_file(path, &n);
    int ok = p && (!max || n <= max || le(p, 4) == 0xED26FF3A) && flash_write(off, p, n);
    unmap(p, n);
    return ok;
}

int board_flash_file(uint64_t off, const char *path, int max)
{
    pthread_mutex_lock(&lock);
    init();
    int ok = flash_file(off, path, max);
    pthread_mutex_unlock(&lock);
    return ok;
}

int board_flash_save(uint64_t off, uint64_t len, const char *path)
{
    pthread_mutex_lock(&lock);
    init();
    int ok = save_file(path, NULL, len, off);
    pthread_mutex_unlock(&lock);
    return ok;
}

int board_flash_erase(uint64_t off, uint64_t len)
{
    pthread_mutex_lock(&lock);
    init();
    int v = erase_value(), ok = flash_fill(off, len, v * 0x01010101u);
    pthread_mutex_unlock(&lock);
    return ok;
}

/* ---- GPT (the table at the start of the flash) ---- */

static int gpt_read(void)
{
    uint8_t h[512], e[128];
    gpt_n = 0;
    int saved = hwpart;
    hwpart = 0;
    if (flash_rw(0, 512, h, 512) && !memcmp(h, "EFI PART", 8)) {
        uint64_t at = (uint64_t)le(h + 72, 4) * 512;
        for (uint32_t i = 0; i < le(h + 80, 4) && gpt_n < 128 && flash_rw(0, at + (uint64_t)i * le(h + 84, 4), e, 128); i++) {
            if (!le(e + 32, 4) && !le(e + 36, 4))
                continue;
            for (int c = 0; c < 36; c++)
                gpt[gpt_n].name[c] = e[56 + 2 * c];
            gpt[gpt_n].first = le(e + 32, 4) | (uint64_t)le(e + 36, 4) << 32;
            gpt[gpt_n++].last = le(e + 40, 4) | (uint64_t)le(e + 44, 4) << 32;
        }
    }
    hwpart = saved;
    return gpt_n;
}

int board_gpt_file(const char *path)
{
    pthread_mutex_lock(&lock);
    init();
    uint64_t n = 0;
    uint8_t *p = map_file(path, &n);
    int ok = 0;
    hwpart = 0;
    if (p && n > 520 && !memcmp(p + 512, "EFI PART", 8)) {
        ok = flash_write(0, p, n) && gpt_read();
        gpt_stage = 1;
    } else if (p && gpt_stage == 1) {
        int k = 0;
        while (k < (int)n && k < 200 && p[k] != '\r' && p[k] != '\n')
            k++;
        snprintf(env[0], sizeof env[0], "bootargs=%.*s", k, p);
        ok = 1;
    } else if (p && gpt_stage == 2 && gpt_next < gpt_n) {
        int i = gpt_next++;
        ok = flash_file(gpt[i].first * 512, path, (gpt[i].last - gpt[i].first + 1) * 512);
    }
    unmap(p, n);
    pthread_mutex_unlock(&lock);
    return ok;
}

int board_gpt_erase(const char *name)
{
    pthread_mutex_lock(&lock);
    init();
    int ok = 0;
    hwpart = 0;
    for (int i = gpt_read() - 1; i >= 0 && !ok; i--)
        if (!strcmp(gpt[i].name, name))
            ok = flash_fill(gpt[i].first * 512, (gpt[i].last - gpt[i].first + 1) * 512, 0);
    pthread_mutex_unlock(&lock);
    return ok;
}

/* ---- power and boot ---- */

static const char *media_label(void)
{
    return !strcmp(media, "nand") ? "NAND" : !strcmp(media, "spi") ? "SPI" : !strcmp(media, "ufs") ? "UFS"
         : !strcmp(media, "ssd") ? "SSD" : "EMMC";
}

static void boot_text(char *b, size_t n)
{
    int nand = !strcmp(media, "nand"), emmc = !strcmp(media, "emmc");
    snprintf(b, n, "\r\nBootrom start\r\nBoot Media: %s\r\n%sReg Name: DDR %lluMB\r\n\r\nSystem startup\r\n%s%s%s: %llu MiB\r\n"
             "SDK Version: 1.0 (stand-in board)\r\n", media_label(), nand ? "Boot from NAND\r\n" : emmc ? "Boot from eMMC\r\n" : "",
             (unsigned long long)(ram_size >> 20), nand ? "NAND Check Flash Memory Controller\r\n" : "No NAND device found!!!\r\n",
             emmc ? "MMC/SD Card:\r\n" : "No MMC/SD card detect when read `SDIO_CARD_DETECT` pin.\r\n", media_label(),
             (unsigned long long)(flash_size >> 20));
}

static void reset(void)
{
    char text[1024];
    snprintf(media, sizeof media, "%s", env_str("BOARD_MEDIA", "emmc")); /* a reset may find another board */
    if (env_num("BOARD_RAM_SIZE", 0x10000000ULL) != ram_size) {
        free(ram);
        ram = calloc(1, ram_size = env_num("BOARD_RAM_SIZE", 0x10000000ULL));
    }
    if (env_num("BOARD_FLASH_SIZE", 0x40000000ULL) != flash_size) {
        flash_size = env_num("BOARD_FLASH_SIZE", 0x40000000ULL);
        for (int i = 0; i < 4; i++) {
            if (flash_fd[i] >= 0)
                close(flash_fd[i]);
            flash_fd[i] = -1;
        }
    }
    pending = NULL;
    framed = load_mode = hwpart = gpt_stage = 0;
    memset(line_len, 0, sizeof line_len);
    boot_text(text, sizeof text);
    sayc(CH_SERIAL, "%s", text);
    out[CH_I2C].len = 0; /* the I2C ways read the start-up text on I2C */
    sayc(CH_I2C, "%s", text);
    i2c_mirrored = out[CH_I2C].len;
}

void board_reset(void)
{
    pthread_mutex_lock(&lock);
    init();
    reset();
    pthread_mutex_unlock(&lock);
}

const char *board_port(void)
{
    init();
    return port_name;
}

int board_open_serial(const char *port)
{
    pthread_mutex_lock(&lock);
    init();
    int ok = port && !strcmp(port, port_name);
    if (ok && !just_booted) {
        out[CH_SERIAL].len = 0;
        reset();
    }
    just_booted = 0;
    pthread_mutex_unlock(&lock);
    return ok;
}

void board_close(int ch)
{
    pthread_mutex_lock(&lock);
    out[ch].len = 0;
    pthread_mutex_unlock(&lock);
}

/* The callbacks run without the board's lock: they may wait for the UI, which may call in. */
static void call_print(board_print_fn print, int step, const char *port, const char *info, const char *debug, int ok)
{
    if (!print)
        return;
    pthread_mutex_unlock(&lock);
    print(step, port ? port : "", info, debug, ok);
    pthread_mutex_lock(&lock);
}

static int call_cancel(board_cancel_fn cancel)
{
    pthread_mutex_unlock(&lock);
    int r = cancel && cancel();
    pthread_mutex_lock(&lock);
    return r;
}

int board_boot(const char *port, const char *image, int to_flash, board_print_fn print, board_cancel_fn cancel,
               int64_t *ddr_addr, int *err)
{
    static const char *steps[] = { "Open port", "Send type frame", "Send head data", "Send auxiliary code",
                                   "Send param area", "Send board frame" };
    char text[1024];
    pthread_mutex_lock(&lock);
    init();
    uint64_t n = 0;
    uint8_t *p = NULL;
    int ok = !port || !strcmp(port, port_name) || !strcasecmp(port, "USB");
    *err = ok ? 0 : 4;
    for (int i = 0; ok && i < 6; i++) {
        snprintf(text, sizeof text, "%s: OK\r\n", steps[i]);
        call_print(print, i, port, text, NULL, 1);
    }
    if (ok && image && *image && !(p = map_file(image, &n))) {
        ok = 0;
        *err = 2;
    }
    for (int i = 0; ok && i < 10; i++) {
        if (call_cancel(cancel)) {
            ok = 0;
            *err = 0x100;
        } else
            call_print(print, 6, port, NULL, "10%", 1);
    }
    if (ok && p && to_flash && !(ok = flash_write(0, p, n)))
        *err = 13;
    unmap(p, n);
    if (ok) {
        reset();
        just_booted = 1;
        boot_text(text, sizeof text);
        if (ddr_addr)
            *ddr_addr = (int64_t)ram_base;
    } else
        snprintf(text, sizeof text, "Boot failed (error %d)\r\n", *err);
    call_print(print, ok ? 7 : 6, port, text, NULL, ok);
    pthread_mutex_unlock(&lock);
    return ok;
}

/* ---- TFTP client (to the host's server on this machine) ---- */

static int tftp(int is_put, const char *file, uint64_t addr, uint64_t len)
{
    uint8_t *mem = ram_at(addr, is_put ? len : 1);
    uint64_t max = ram_size - (addr - ram_base), done = 0, sent = 0, hashes = 0;
    uint8_t pkt[65540], last[65540];
    int lastlen, s = mem ? socket(AF_INET, SOCK_DGRAM, 0) : -1, ok = 0, tries = 0;
    unsigned blk = 512;
    uint16_t expect = is_put ? 0 : 1;
    struct sockaddr_in srv = { .sin_family = AF_INET }, to, from;
    if (s < 0)
        return 0;
    srv.sin_port = htons((uint16_t)env_num("BOARD_TFTP_PORT", 69));
    inet_pton(AF_INET, env_str("BOARD_TFTP_SERVER", "127.0.0.1"), &srv.sin_addr);
    to = srv;
    struct timeval tv = { 1, 0 };
    setsockopt(s, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    say("TFTP %s server %s; our IP address is %s\r\nFilename '%s'.\r\n%s address: 0x%llx\r\n%s: ",
        is_put ? "to" : "from", env_str("BOARD_TFTP_SERVER", "127.0.0.1"), env[1][0] ? env[1] + 7 : "unset",
        file, is_put ? "Save" : "Load", (unsigned long long)addr, is_put ? "Saving" : "Loading");
    lastlen = 2 + snprintf((char *)last + 2, sizeof last - 2, "%s%coctet%cblksize%c1468%ctsize%c%llu%ctimeout%c1",
                           file, 0, 0, 0, 0, 0, (unsigned long long)(is_put ? len : 0), 0, 0) + 1;
    last[0] = 0;
    last[1] = is_put ? 2 : 1;
    sendto(s, last, lastlen, 0, (struct sockaddr *)&to, sizeof to);
    for (;;) {
        socklen_t fl = sizeof from;
        int n = recvfrom(s, pkt, sizeof pkt, 0, (struct sockaddr *)&from, &fl);
        if (n < 0) {
            if (++tries > 10) {
                say("\r\nRetry count exceeded\r\n");
                break;
            }
            say("T ");
            sendto(s, last, lastlen, 0, (struct sockaddr *)&to, sizeof to);
            continue;
        }
        if (n < 4 || from.sin_addr.s_addr != srv.sin_addr.s_addr
            || (to.sin_port != srv.sin_port && from.sin_port != to.sin_port))
            continue;
        to.sin_port = from.sin_port;
        tries = 0;
        int op = pkt[1], block = pkt[2] << 8 | pkt[3];
        if (op == 5) {
            say("\r\nTFTP error: '%.*s' (%d)\r\n", n - 4, pkt + 4, block);
            break;
        }
        if (op == 6) {
            for (int i = 2; i < n; i += strnlen((char *)pkt + i, n - i) + 1)
                if (!strcasecmp((char *)pkt + i, "blksize") && i + 8 < n)
                    blk = atoi((char *)pkt + i + 8);
            if (blk < 8 || blk > 65464)
                break;
            op = 4;
            block = 0;
            if (!is_put) {
                lastlen = 4;
                last[1] = 4;
                last[2] = last[3] = 0;
                sendto(s, last, lastlen, 0, (struct sockaddr *)&to, sizeof to);
                continue;
            }
        }
        if (!is_put && op == 3) {
            if (block == expect) {
                if (done + n - 4 > max) {
                    say("\r\nThe file does not fit in RAM\r\n");
                    break;
                }
                memcpy(mem + done, pkt + 4, n - 4);
                done += n - 4;
                expect++;
            } else if ((uint16_t)(expect - block) > 64)
                continue;
            lastlen = 4;
            last[1] = 4;
            last[2] = block >> 8;
            last[3] = block;
            sendto(s, last, lastlen, 0, (struct sockaddr *)&to, sizeof to);
            if (block == (uint16_t)(expect - 1) && (unsigned)(n - 4) < blk) {
                ok = 1;
                break;
            }
        } else if (is_put && op == 4 && block == expect) {
            if (expect) {
                done += sent;
                if (sent < blk) {
                    ok = 1;
                    break;
                }
            }
            expect++;
            sent = len - done < blk ? len - done : blk;
            last[1] = 3;
            last[2] = expect >> 8;
            last[3] = expect;
            memcpy(last + 4, mem + done, sent);
            lastlen = 4 + sent;
            sendto(s, last, lastlen, 0, (struct sockaddr *)&to, sizeof to);
        }
        for (; hashes < done / 65536; hashes++)
            say("%s", hashes % 50 == 49 ? "#\r\n\t " : "#");
    }
    close(s);
    if (ok)
        say("\r\ndone\r\nBytes transferred = %llu (%llx hex)\r\n", (unsigned long long)done, (unsigned long long)done);
    return ok;
}

/* ---- commands ---- */

/* The board is on this machine: it reaches this machine's own addresses. */
static int ping(const char *ip)
{
    struct sockaddr_in a = { .sin_family = AF_INET };
    int s = socket(AF_INET, SOCK_DGRAM, 0);
    int ok = s >= 0 && inet_pton(AF_INET, ip, &a.sin_addr) == 1 && bind(s, (struct sockaddr *)&a, sizeof a) == 0;
    if (s >= 0)
        close(s);
    say(ok ? "host %s is alive\r\n" : "ping failed; host %s is not alive\r\n", ip);
    return ok;
}

static uint64_t num(const char *s)
{
    return strtoull(s, NULL, 16);
}

static const char *device_of(const char *word)
{
    return !strcasecmp(word, "mmc") || !strncasecmp(word, "emmc", 4) ? "emmc" : !strncasecmp(word, "ufs", 3) ? "ufs"
         : !strcasecmp(word, "nvme") || !strcasecmp(word, "ssd") ? "ssd" : !strcasecmp(word, "nand") ? "nand"
         : !strcasecmp(word, "sf") || !strcasecmp(word, "spi") ? "spi" : NULL;
}

static int scrub_answer(const char *answer)
{
    pending = NULL;
    if (answer[0] != 'y' && answer[0] != 'Y') {
        say("scrub aborted\r\n");
        return 0;
    }
    if (!flash_fill(scrub_off, scrub_len, 0xFFFFFFFF))
        return 0;
    say("Erasing at 0x%llx -- 100%% complete.\r\nOK\r\n", (unsigned long long)(scrub_off + scrub_len));
    return 1;
}

static int flash_cmd(const char *dev, int argc, char **argv)
{
    const char *sub = argc > 1 ? argv[1] : "";
    uint64_t unit = !strcmp(dev, "ufs") ? 4096 : !strcmp(dev, "emmc") || !strcmp(dev, "ssd") ? 512 : 1;
    if (strcmp(dev, media)) {
        say("No %s device found\r\n", dev);
        return 0;
    }
    if (!strcmp(sub, "scan") || !strcmp(sub, "probe")) {
        say("%s: %llu MiB\r\n", media_label(), (unsigned long long)(flash_size >> 20));
        return 1;
    }
    if (!strcmp(sub, "dev") && argc > 3 && num(argv[3]) < 4) {
        hwpart = (int)num(argv[3]);
        say("switch to partitions #%d, OK\r\nmmc0(part %d) is current device\r\n", hwpart, hwpart);
        return 1;
    }
    if (!strcmp(sub, "bad")) {
        say("\r\nDevice 0 bad blocks:\r\n");
        return 1;
    }
    if (!strcmp(sub, "scrub")) {
        scrub_off = argc > 3 ? num(argv[2]) : 0;
        scrub_len = argc > 3 ? num(argv[3]) : flash_size;
        say("\r\nNAND scrub: device 0 offset 0x%llx, size 0x%llx\r\nWarning: scrub option will erase all factory set bad "
            "blocks!\r\nReally scrub this NAND flash? <y/N>\r\n", (unsigned long long)scrub_off, (unsigned long long)scrub_len);
        pending = scrub_answer;
        pending_ch = cur;
        return 2;
    }
    if (!strcmp(sub, "erase") && argc >= 4) {
        uint64_t off = num(argv[argc - 2]) * unit, n = num(argv[argc - 1]) * unit;
        if (!flash_fill(off, n, erase_value() * 0x01010101u))
            return 0;
        say("%s erase: offset 0x%llx, size 0x%llx: OK\r\n", media_label(), (unsigned long long)off, (unsigned long long)n);
        return 1;
    }
    int wr = !strncmp(sub, "write", 5) || !strcmp(sub, "bootwrite");
    if ((wr || !strncmp(sub, "read", 4)) && argc >= 5) {
        uint64_t off = num(argv[argc - 2]) * unit, n = num(argv[argc - 1]) * unit;
        uint8_t *p = ram_at(num(argv[argc - 3]), n);
        if (!p || !(wr ? flash_write(off, p, n) : flash_rw(0, off, p, n)))
            return 0;
        say("%s %s: offset 0x%llx, size 0x%llx: %llu bytes %s: OK\r\n", media_label(), sub, (unsigned long long)off,
            (unsigned long long)n, (unsigned long long)n, wr ? "written" : "read");
        return 1;
    }
    say("Usage: %s read|write|erase ...\r\n", argv[0]);
    return 0;
}

static int getinfo(const char *item)
{
    const char *dev = device_of(item);
    if (!strcmp(item, "ddrfree") && plain_usb) { /* a command in plain text over USB: the status, then base:size */
        say("[EOT](OK)0x%llx:0x%llx", (unsigned long long)ram_base, (unsigned long long)ram_size);
        return 3;
    } else if (!strcmp(item, "ddrfree")) {
        say("size:0x%llx baseaddr:0x%llx\r\n", (unsigned long long)ram_size, (unsigned long long)ram_base);
    } else if (!strcmp(item, "version")) {
        say("version:1.0\r\n");
    } else if (!strcmp(item, "gpt")) {
        char info[512] = "info";
        for (int i = 0, n = gpt_read(); i < n; i++)
            snprintf(info + strlen(info), sizeof info - strlen(info), "%s%s", i ? "/" : "", gpt[i].name);
        gpt_stage = 2;
        gpt_next = 0;
        put(cur, info, sizeof info);
        return 3;
    } else if (dev && !strcmp(dev, media)) {
        int nand = !strcmp(dev, "nand"), spi = !strcmp(dev, "spi"), ufs = !strcmp(dev, "ufs");
        say("size:0x%llx blocksize:0x%x pagesize:0x%x\r\n", (unsigned long long)flash_size,
            nand ? 0x20000 : spi ? 0x10000 : ufs ? 0x1000 : 0x200, nand ? 0x800 : spi ? 0x100 : ufs ? 0x1000 : 0x200);
    } else {
        say("No %s information\r\n", item);
        return 0;
    }
    return 1;
}

/* The next of the board's usbtftp requests: "usbtftp ADDR FILE" to get a file, "usbtftp ADDR FILE LEN" to put one. */
static int usbtftp(const char *sub)
{
    if (strcmp(sub, "start"))
        return 1;
    char reqs[1024], *save = NULL, *req = NULL;
    snprintf(reqs, sizeof reqs, "%s", env_str("BOARD_USBTFTP", ""));
    req = strtok_r(reqs, ";", &save);
    for (int i = 0; req && i < usb_req; i++)
        req = strtok_r(NULL, ";", &save);
    char dir[8], addr[32], file[256], len[32] = "";
    if (req && sscanf(req, "%7s %31s %255s %31s", dir, addr, file, len) >= 3) {
        usb_req++;
        int is_put = !strcasecmp(dir, "put");
        put_addr = is_put ? num(addr) : 0;
        put_len = is_put ? num(len) : 0;
        say("usbtftp %s %s%s%s\r\n", addr, file, is_put ? " " : "", is_put ? len : "");
    }
    return 1;
}

static int run(int argc, char **argv)
{
    const char *c = argv[0], *dev = device_of(c);
    if (!strcmp(c, "reset")) {
        say("resetting ...\r\n");
        reset();
        return 3;
    }
    if (!strcmp(c, "setenv") && argc > 1) {
        int i = !strcmp(argv[1], "bootargs") ? 0 : !strcmp(argv[1], "ipaddr") ? 1 : 2;
        while (i > 1 && i < 15 && env[i][0] && strncmp(env[i], argv[1], strlen(argv[1])))
            i++;
        size_t n = snprintf(env[i], sizeof env[i], "%s=", argv[1]);
        for (int k = 2; k < argc && n < sizeof env[i]; k++)
            n += snprintf(env[i] + n, sizeof env[i] - n, "%s%s", k > 2 ? " " : "", argv[k]);
        return 1;
    }
    if (!strcmp(c, "saveenv") || !strcmp(c, "pci"))
        return 1;
    if (!strncmp(c, "mw", 2) && argc > 2) {
        int size = c[2] == '.' ? (c[3] == 'b' ? 1 : c[3] == 'w' ? 2 : c[3] == 'q' ? 8 : 4) : 4;
        uint64_t count = argc > 3 ? num(argv[3]) : 1, value = num(argv[2]);
        uint8_t *p = ram_at(num(argv[1]), count * size);
        for (uint64_t i = 0; p && i < count; i++)
            memcpy(p + i * size, &value, size);
        return p != NULL;
    }
    if (!strcmp(c, "tftp") && (argc == 3 || argc == 4))
        return tftp(argc == 4, argv[2], num(argv[1]), argc == 4 ? num(argv[3]) : 0);
    if (!strcmp(c, "tftpput") && argc == 4)
        return tftp(1, argv[3], num(argv[1]), num(argv[2]));
    if (!strcmp(c, "ping") && argc > 1)
        return ping(argv[1]);
    if (!strcmp(c, "getinfo") && argc > 1)
        return getinfo(argv[1]);
    if (!strcmp(c, "usbtftp") && argc > 1)
        return usbtftp(argv[1]);
    if (!strcmp(c, "load") && argc > 1) {
        load_addr = num(argv[1]);
        load_len = 0;
        load_mode = ram_at(load_addr, 0) != NULL;
        return load_mode ? 3 : 0;
    }
    if (dev)
        return flash_cmd(dev, argc, argv);
    say("Unknown command '%s' - try 'help'\r\n", c);
    return 0;
}

/* Runs one line on the current channel and ends its output with the status; 3 is a reply without one. */
static int run_line(const char *s, int n)
{
    char text[1024], *argv[16], *save = NULL;
    int argc = 0;
    snprintf(text, sizeof text, "%.*s", (int)strnlen(s, n), s);
    text[strcspn(text, "\r\n")] = 0;
    int r;
    i2c_mirrored = out[CH_I2C].len;
    if (pending) {
        cur = pending_ch;
        fresh = 1;
        r = pending(text);
    } else {
        fresh = 1;
        for (char *t = strtok_r(text, " \t", &save); t && argc < 16; t = strtok_r(NULL, " \t", &save))
            argv[argc++] = t;
        r = argc ? run(argc, argv) : 1;
    }
    if (r == 0 || r == 1)
        say("[EOT](%s)\r\n", r ? "OK" : "ERROR");
    if (cur == CH_I2C && out[cur].len > i2c_mirrored) /* the board's serial console prints what it answers on I2C too */
        put(CH_SERIAL, out[cur].buf + i2c_mirrored, out[cur].len - i2c_mirrored);
    return r == 3 ? 1 : r;
}

int board_exec(int ch, const char *cmd, int len)
{
    pthread_mutex_lock(&lock);
    init();
    cur = ch;
    out[ch].len = 0;
    int r = run_line(cmd, len);
    pthread_mutex_unlock(&lock);
    return r;
}

static void ack(int ok)
{
    uint8_t a[2] = { ok ? 0xAA : 0x55, 0 };
    put(cur, a, cur == CH_USB ? 2 : 1);
}

int board_input(int ch, const uint8_t *d, int n)
{
    pthread_mutex_lock(&lock);
    init();
    cur = ch;
    int usb = ch == CH_USB, crc_ok = n >= 5 && crc16(d, n - 2) == (unsigned)(d[n - 2] << 8 | d[n - 1]);
    if (n > 0 && d[0] == 0xDA && load_mode && (usb || crc_ok)) {
        uint8_t *p = ram_at(load_addr + load_len, n - (usb ? 1 : 5));
        if (p)
            memcpy(p, d + (usb ? 1 : 3), n - (usb ? 1 : 5));
        load_len += p ? n - (usb ? 1 : 5) : 0;
        ack(p != NULL);
    } else if (n > 0 && d[0] == 0xED && (n == 1 || n == 5)) {
        ack(1);
        if (load_mode)
            say("\r\n## Total Size = 0x%llx = %llu Bytes\r\n[EOT](OK)\r\n", (unsigned long long)load_len,
                (unsigned long long)load_len);
        load_mode = 0;
    } else if (n == 7 && d[0] == 0xFE) {
        out[ch].len = 0;
        framed = crc_ok;
        ack(crc_ok);
    } else if (framed && n >= 5 && d[0] == 0xDA) {
        ack(crc_ok);
        framed = 0;
        if (crc_ok)
            run_line((const char *)d + 3, n - 5);
    } else if (usb && n > 0 && d[0] == 0xDA) {
        out[ch].len = 0;
        run_line((const char *)d + 1, n - 1);
    } else {
        for (int i = 0; i < n; i++) {
            if (d[i] == 3) {
                line_len[ch] = 0;
                pending = NULL;
                load_mode = 0;
                say("<INTERRUPT>\r\n");
            } else if (d[i] == '\r' || d[i] == '\n') {
                if (line_len[ch] || pending)
                    run_line(line[ch], line_len[ch]);
                line_len[ch] = 0;
            } else if (line_len[ch] < (int)sizeof line[ch] - 1)
                line[ch][line_len[ch]++] = d[i];
        }
        if (usb && line_len[ch]) { /* a USB transfer carries a whole command */
            out[ch].len = 0;
            plain_usb = 1;
            run_line(line[ch], line_len[ch]);
            line_len[ch] = plain_usb = 0;
        }
    }
    pthread_mutex_unlock(&lock);
    return 1;
}

int board_read(int ch, uint8_t *buf, int len, int wait_ms)
{
    struct timespec until;
    clock_gettime(CLOCK_REALTIME, &until);
    until.tv_nsec += (long)wait_ms * 1000000L;
    until.tv_sec += until.tv_nsec / 1000000000L;
    until.tv_nsec %= 1000000000L;
    pthread_mutex_lock(&lock);
    while (!out[ch].len && pthread_cond_timedwait(&more, &lock, &until) == 0)
        ;
    int n = out[ch].len < (size_t)len ? (int)out[ch].len : len;
    if (n > 0) {
        memcpy(buf, out[ch].buf, n);
        memmove(out[ch].buf, out[ch].buf + n, out[ch].len - n);
        out[ch].len -= n;
    }
    pthread_mutex_unlock(&lock);
    return n;
}
