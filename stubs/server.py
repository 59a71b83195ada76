#!/usr/bin/env python3
"""Stand-in for every outside host MusicGo reaches, on this machine only.

The app's setting (system property musicgo.stubs / env MUSICGO_STUBS = http://127.0.0.1:PORT)
rewrites https://HOST/PATH?Q to http://127.0.0.1:PORT/HOST/PATH?Q. This server splits the first
path segment off as the original host and hands the request to the first stand-in module whose
claims(host) is true: each module says at its top which service it stands in for.

Usage: python3 stubs/server.py [PORT]   (PORT 0 picks a free port; the chosen one is printed as
"stubs listening on PORT" on the first line of standard output)
"""
import os, sys, importlib
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlsplit, parse_qs

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
MODULES = []  # each stand-in module registers itself here in main()


class Request:
    """One request as the stand-ins see it."""
    def __init__(self, handler, host, path, query, body):
        self.handler, self.host, self.path, self.query, self.body = handler, host, path, query, body
        self.method = handler.command
        self.headers = handler.headers

    def arg(self, name, default=None):
        v = self.query.get(name)
        return v[0] if v else default

    def send(self, status, body=b"", content_type="application/json", headers=None):
        if isinstance(body, str):
            body = body.encode("utf-8")
        h = self.handler
        h.send_response(status)
        h.send_header("Content-Type", content_type)
        h.send_header("Content-Length", str(len(body)))
        for k, v in (headers or {}).items():
            h.send_header(k, v)
        h.end_headers()
        if self.method != "HEAD":
            h.wfile.write(body)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *a):
        pass

    def _dispatch(self):
        parts = urlsplit(self.path)
        segs = parts.path.lstrip("/").split("/", 1)
        host, path = segs[0], "/" + (segs[1] if len(segs) > 1 else "")
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        req = Request(self, host, path, parse_qs(parts.query), body)
        for m in MODULES:
            if m.claims(host):
                try:
                    m.handle(req)
                except Exception as e:  # a stand-in's own fault answers 500, as a server would
                    req.send(500, '{"error": "%s"}' % str(e).replace('"', "'"))
                return
        req.send(404, '{"error": "no stand-in for %s"}' % host)

    do_GET = do_POST = do_PUT = do_DELETE = do_HEAD = _dispatch


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    for name in ("music_services", "account_server", "tv_device"):
        if os.path.exists(os.path.join(os.path.dirname(os.path.abspath(__file__)), name + ".py")):
            MODULES.append(importlib.import_module(name))
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    port = server.server_address[1]
    for m in MODULES:
        if hasattr(m, "start"):
            m.start(port)  # a stand-in with more than HTTP (TV discovery) starts it here
    print("stubs listening on %d" % port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
