/*
 * ptybridge: runs one command on a pseudo-terminal for Session.java.
 *
 *   libptybridge.so cols rows cwd command [args...]
 *
 * Standard input carries frames of a one-byte type, a big-endian u16 length and the payload:
 *   'd' bytes typed into the terminal
 *   'r' cols then rows, each a big-endian u16: the new window size
 *   'k' one byte, a signal for the terminal's foreground process group
 * Everything the terminal prints goes to standard output unchanged. The helper ends with the
 * command's exit status, or 128 plus the signal that killed it. End of standard input hangs the
 * terminal up.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pty.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/wait.h>
#include <termios.h>
#include <unistd.h>

static int master = -1;

static void write_out(const char *p, size_t n) {
    while (n > 0) {
        ssize_t w = write(STDOUT_FILENO, p, n);
        if (w < 0 && errno == EINTR) continue;
        if (w <= 0) return;
        p += w;
        n -= (size_t) w;
    }
}

/* Forwards what the terminal printed; returns 0 once the terminal is gone. */
static int pump_output(void) {
    char buf[16384];
    ssize_t n = read(master, buf, sizeof buf);
    if (n > 0) write_out(buf, (size_t) n);
    if (n < 0 && (errno == EAGAIN || errno == EINTR)) return 1;
    return n > 0;
}

/* Types into the terminal; while its input is full, its output keeps flowing. */
static void write_master(const unsigned char *p, size_t n) {
    while (n > 0) {
        ssize_t w = write(master, p, n);
        if (w > 0) {
            p += w;
            n -= (size_t) w;
        } else if (w < 0 && errno == EAGAIN) {
            struct pollfd fd = {master, POLLIN | POLLOUT, 0};
            if (poll(&fd, 1, -1) > 0 && (fd.revents & POLLIN) && !pump_output()) return;
        } else if (!(w < 0 && errno == EINTR)) {
            return;
        }
    }
}

static void frame(pid_t child, unsigned char type, const unsigned char *p, unsigned len) {
    if (type == 'd') {
        write_master(p, len);
    } else if (type == 'r' && len >= 4) {
        struct winsize ws = {0};
        ws.ws_col = (unsigned short) (p[0] << 8 | p[1]);
        ws.ws_row = (unsigned short) (p[2] << 8 | p[3]);
        ioctl(master, TIOCSWINSZ, &ws);   /* the kernel sends SIGWINCH */
    } else if (type == 'k' && len >= 1) {
        pid_t group = tcgetpgrp(master);
        kill(group > 0 ? -group : child, p[0]);
    }
}

static int status_code(int status) {
    if (WIFEXITED(status)) return WEXITSTATUS(status);
    if (WIFSIGNALED(status)) return 128 + WTERMSIG(status);
    return 1;
}

int main(int argc, char **argv) {
    if (argc < 5) {
        fprintf(stderr, "usage: %s cols rows cwd command [args...]\n", argv[0]);
        return 2;
    }
    struct winsize ws = {0};
    ws.ws_col = (unsigned short) atoi(argv[1]);
    ws.ws_row = (unsigned short) atoi(argv[2]);
    pid_t child = forkpty(&master, NULL, NULL, &ws);
    if (child < 0) {
        perror("ptybridge: forkpty");
        return 1;
    }
    if (child == 0) {
        /* A cwd that is no folder leaves the command where the helper was started. */
        if (chdir(argv[3]) != 0) { /* stays */ }
        /* The command starts with no signal ignored or blocked, whatever the app inherited. */
        sigset_t none;
        sigemptyset(&none);
        sigprocmask(SIG_SETMASK, &none, NULL);
        for (int sig = 1; sig < NSIG; sig++) signal(sig, SIG_DFL);
        execvp(argv[4], argv + 4);
        dprintf(STDERR_FILENO, "ptybridge: %s: %s\n", argv[4], strerror(errno));
        _exit(127);
    }
    signal(SIGPIPE, SIG_IGN);
    fcntl(master, F_SETFL, fcntl(master, F_GETFL) | O_NONBLOCK);

    static unsigned char in[3 + 65535];
    size_t have = 0;
    int status = 0, reaped = 0;
    for (;;) {
        struct pollfd fds[2] = {{master, POLLIN, 0}, {STDIN_FILENO, POLLIN, 0}};
        int ready = poll(fds, 2, reaped ? 100 : 250);
        if (ready < 0 && errno != EINTR) break;
        if (ready > 0 && (fds[0].revents & (POLLIN | POLLHUP | POLLERR)) && !pump_output()) break;
        if (ready > 0 && (fds[1].revents & (POLLIN | POLLHUP | POLLERR))) {
            ssize_t n = read(STDIN_FILENO, in + have, sizeof in - have);
            if (n <= 0 && !(n < 0 && errno == EINTR)) {
                /* Session.close: hang the terminal up, which ends the command. */
                close(master);
                kill(-child, SIGHUP);
                break;
            }
            if (n > 0) have += (size_t) n;
            size_t at = 0;
            while (have - at >= 3) {
                unsigned len = (unsigned) in[at + 1] << 8 | in[at + 2];
                if (have - at < 3 + len) break;
                frame(child, in[at], in + at + 3, len);
                at += 3 + len;
            }
            memmove(in, in + at, have - at);
            have -= at;
        }
        /* The command has ended but something else holds the terminal: drain what is left. */
        if (reaped && ready == 0) break;
        if (!reaped && waitpid(child, &status, WNOHANG) == child) reaped = 1;
    }
    if (!reaped) waitpid(child, &status, 0);
    return status_code(status);
}
