/* Stand-in for a serial-port server on the network: a TCP front end to the board of board.c on this machine, so
 * the program's own socket way (java.net.Socket) reaches a board. Listens on 127.0.0.1, port argv[1] (default
 * 10029), one connection at a time; bytes from the client go to the board's serial console, its output goes back.
 * The server holds the board's port open, so a client's connect does not reset the board; what the board says while
 * no client is connected is lost. */
#include "board.h"
#include <netinet/in.h>
#include <poll.h>
#include <stdlib.h>
#include <sys/socket.h>
#include <unistd.h>

int main(int argc, char **argv)
{
    struct sockaddr_in a = { .sin_family = AF_INET, .sin_port = htons(argc > 1 ? atoi(argv[1]) : 10029),
                             .sin_addr.s_addr = htonl(INADDR_LOOPBACK) };
    int one = 1, s = socket(AF_INET, SOCK_STREAM, 0);
    setsockopt(s, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    if (bind(s, (struct sockaddr *)&a, sizeof a) || listen(s, 1))
        return 1;
    board_open_serial(board_port());
    for (int c; (c = accept(s, NULL, NULL)) >= 0; close(c)) {
        board_close(CH_SERIAL);
        for (;;) {
            uint8_t buf[65536];
            int n = board_read(CH_SERIAL, buf, sizeof buf, 0);
            if (n > 0 && write(c, buf, n) != n)
                break;
            struct pollfd p = { .fd = c, .events = POLLIN };
            if (poll(&p, 1, 10) > 0) {
                ssize_t r = read(c, buf, sizeof buf);
                if (r <= 0)
                    break;
                board_input(CH_SERIAL, buf, r);
            }
        }
    }
    return 0;
}
