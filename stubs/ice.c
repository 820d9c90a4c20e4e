/* Stand-in for the native USB-to-I2C library (libice): a plain board on this machine, for running the program without hardware. */
#include "board.h"
#include <string.h>

/* 0 = done. */
int I2C_OpenChannel(int index, int frequency, int ctrlBit) { (void)index; (void)frequency; (void)ctrlBit; return 0; }

int I2C_CloseChannel(int index)
{
    (void)index;
    board_close(CH_I2C);
    return 0;
}

/* Writes txLen bytes to the board, then reads rxLen bytes of its output (zeros when it has no more). */
int I2C_DeviceStream(int index, int device, int txLen, const uint8_t *tx, int rxLen, uint8_t *rx)
{
    (void)index; (void)device;
    if (tx && txLen > 0)
        board_input(CH_I2C, tx, txLen);
    if (rx && rxLen > 0) {
        memset(rx, 0, rxLen);
        board_read(CH_I2C, rx, rxLen, 20);
    }
    return 0;
}
