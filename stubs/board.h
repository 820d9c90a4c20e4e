/* Stand-in for the board the native libraries talk to: the interface of board.c, shared by the library stand-ins. */
#ifndef BOARD_H
#define BOARD_H
#include <stddef.h>
#include <stdint.h>

/* The ways into the board; each has its own console output. */
enum { CH_SERIAL, CH_USB, CH_UDP, CH_I2C, CH_JTAG, CH_COUNT };
#define BOARD_HANDLE(ch) ((int64_t)0x5100 + (ch))
int board_channel(int64_t handle); /* -1 for a handle no open call returned */

typedef void (*board_print_fn)(int step, const char *port, const char *info, const char *debug, int ok);
typedef int (*board_cancel_fn)(void);

const char *board_port(void);                   /* the serial port name the board is attached to */
int board_open_serial(const char *port);        /* 1 when the port is the board's; resets a board that is not just booted */
void board_close(int ch);                        /* drops unread output */
int board_boot(const char *port, const char *image, int to_flash, board_print_fn print,
               board_cancel_fn cancel, int64_t *ddr_addr, int *err); /* 1 ok; err 0x100 = cancelled, 2 = no image */
void board_reset(void);
int board_exec(int ch, const char *cmd, int len); /* runs one command line: 1 [EOT](OK), 0 [EOT](ERROR), 2 awaiting input */
int board_input(int ch, const uint8_t *data, int len); /* bytes to the console: frames, or text run line by line */
int board_read(int ch, uint8_t *buf, int len, int wait_ms); /* unread output, at most len bytes */
int64_t board_ram_base(void);
int board_load(uint64_t addr, const char *path); /* file into RAM (addr 0: RAM base); 1 ok */
int board_save(uint64_t addr, uint64_t len, const char *path); /* RAM to file; addr and len 0: the pending usbtftp put */
int board_flash_file(uint64_t off, const char *path, int max); /* file (sparse images expanded) to flash; 1 ok */
int board_flash_save(uint64_t off, uint64_t len, const char *path);
int board_flash_erase(uint64_t off, uint64_t len);
int board_gpt_file(const char *path);           /* the next file of the GPT download sequence; 1 ok */
int board_gpt_erase(const char *name);
#endif
