#!/usr/bin/env python3
"""Stand-in for the remote audio host and SHOUTcast server the app's bundled playlist points at;
started by the README's start command and by the tests (StubServer.java). Python 3 stdlib only.
/files/<name>.wav: generated tone (mono 8 kHz 16-bit, ~2 s, pitch per name) sent at --rate, other
/files/ names 404; /redirect/<name>: 302 to /files/<name>; /page.html: text/html (a refused MIME
type); /stream: endless live tone, its clients are the listeners; /listen.pls, /listen.m3u: name
/stream with --title; /7.html: SHOUTcast v1 status from the live state:
<html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE</body></html>
"""
import argparse, functools, io, math, signal, struct, sys, threading, time, wave, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

RATE, WIDTH = 8000, 2                      # samples/s, bytes per sample (mono)
BITRATE = RATE * WIDTH * 8 // 1000         # kbps of the stream: 128


def tone(freq, seconds):
    return b"".join(struct.pack("<h", int(12000 * math.sin(2 * math.pi * freq * i / RATE)))
                    for i in range(int(RATE * seconds)))


def wav_bytes(freq, seconds=2.0):
    buf = io.BytesIO()
    with wave.open(buf, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(WIDTH)
        w.setframerate(RATE)
        w.writeframes(tone(freq, seconds))
    return buf.getvalue()


@functools.lru_cache(maxsize=None)
def wav_file(name):                        # a pitch of its own per file name
    return wav_bytes(300 + zlib.crc32(name.encode()) % 600)


class State:
    def __init__(self):
        self.lock = threading.Lock()
        self.current = self.peak = 0
        self.unique = set()

    def join(self, addr):
        with self.lock:
            self.current += 1
            self.peak = max(self.peak, self.current)
            self.unique.add(addr)

    def leave(self):
        with self.lock:
            self.current -= 1

    def status(self, maxl, title):
        with self.lock:
            return "%d,1,%d,%d,%d,%d,%s" % (self.current, self.peak, maxl, len(self.unique),
                                            BITRATE, title)


STATE = State()
STREAM_HEADER = struct.pack("<4sI4s4sIHHIIHH4sI", b"RIFF", 0xFFFFFFFF, b"WAVE", b"fmt ", 16, 1, 1,
                            RATE, RATE * WIDTH, WIDTH, 8 * WIDTH, b"data", 0xFFFFFFFF)  # no end
STREAM_SECOND = tone(440, 1)               # 440 whole cycles: loops without a click


class Handler(BaseHTTPRequestHandler):
    server_version = "StandInShoutcast/1.0"

    def log_message(self, *args):          # quiet: no per-request lines
        pass

    def reply(self, code, ctype, body, extra=()):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in extra:
            self.send_header(k, v)
        self.end_headers()
        return body

    def do_GET(self):
        try:
            self.route(self.path.split("?")[0])
        except (BrokenPipeError, ConnectionResetError):
            pass                           # the client left (cancelled download, stopped player)

    def route(self, path):
        opts = self.server.opts
        host, port = self.server.server_address[:2]
        stream_url = "http://%s:%d/stream" % (host, port)
        if path.startswith("/files/") and path.endswith(".wav") and len(path) > 11:
            self.send_paced(self.reply(200, "audio/wav", wav_file(path[7:])), opts.rate)
        elif path.startswith("/redirect/") and len(path) > 10:
            where = "http://%s:%d/files/%s" % (host, port, path[10:])
            self.wfile.write(self.reply(302, "text/plain", b"", [("Location", where)]))
        elif path == "/page.html":
            self.wfile.write(self.reply(200, "text/html", b"<html><body>Not audio.</body></html>"))
        elif path == "/stream":
            self.live()
        elif path == "/listen.pls":
            body = "[playlist]\nNumberOfEntries=1\nFile1=%s\nTitle1=%s\nLength1=-1\nVersion=2\n" % (
                stream_url, opts.title)
            self.wfile.write(self.reply(200, "audio/x-scpls", body.encode()))
        elif path == "/listen.m3u":
            body = "#EXTM3U\n#EXTINF:-1,%s\n%s\n" % (opts.title, stream_url)
            self.wfile.write(self.reply(200, "audio/x-mpegurl", body.encode()))
        elif path == "/7.html":
            body = "<html><body>%s</body></html>" % STATE.status(opts.max_listeners, opts.title)
            self.wfile.write(self.reply(200, "text/html", body.encode()))
        else:
            self.wfile.write(self.reply(404, "text/plain", b"Not found\n"))

    def send_paced(self, data, rate):
        if rate <= 0:
            self.wfile.write(data)
            return
        step, start = max(1, rate // 10), time.monotonic()
        for sent in range(0, len(data), step):
            self.wfile.write(data[sent:sent + step])
            wait = start + (sent + step) / rate - time.monotonic()
            if wait > 0:
                time.sleep(wait)

    def live(self):
        self.send_response(200)
        self.send_header("Content-Type", "audio/wav")
        self.send_header("icy-name", self.server.opts.title)
        self.end_headers()
        STATE.join(self.client_address[0])
        try:
            self.wfile.write(STREAM_HEADER)
            while True:                    # ~16000 bytes/s, the stream's own data rate
                self.send_paced(STREAM_SECOND, RATE * WIDTH)
        finally:
            STATE.leave()


def main():
    p = argparse.ArgumentParser(description="Stand-in SHOUTcast / audio file host")
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("--port", type=int, default=18000)
    p.add_argument("--rate", type=int, default=0, help="bytes/s for /files sends (0 = unlimited)")
    p.add_argument("--title", default="Stand-in Radio")
    p.add_argument("--max-listeners", type=int, default=32)
    opts = p.parse_args()
    wav_file("remote_tone.wav")           # the bundled playlist's remote file, ready at start
    server = ThreadingHTTPServer((opts.host, opts.port), Handler)
    server.opts = opts
    for sig in (signal.SIGTERM, signal.SIGINT):  # also when started in the background
        signal.signal(sig, lambda *_: sys.exit(0))
    print("listening on http://%s:%d" % server.server_address[:2], flush=True)
    try:
        server.serve_forever()
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
