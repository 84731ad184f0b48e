"""Plumbing shared by the stand-in servers of stubs/ (panel.py, xtream.py, football.py).
Not a stand-in itself: HTTP handling, request values and JSON replies only."""
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

HOST = "127.0.0.1"
DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")


def load(name):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return json.load(f)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "StandIn/1"

    def log_message(self, *args):
        pass

    @property
    def path_only(self):
        return urlsplit(self.path).path

    def raw_body(self):
        # One handler serves every request of a kept-alive connection: the body is read once per request.
        if getattr(self, "_raw_of", None) is not self.headers:
            length = int(self.headers.get("Content-Length") or 0)
            self._raw, self._raw_of = (self.rfile.read(length) if length else b""), self.headers
        return self._raw

    def json_body(self):
        raw = self.raw_body().strip()
        return json.loads(raw.decode("utf-8")) if raw else {}

    def values(self):
        """Query values, then body values (a JSON object or a form), as strings."""
        found = dict(parse_qsl(urlsplit(self.path).query, keep_blank_values=True))
        raw = self.raw_body()
        if raw.strip().startswith(b"{"):
            found.update({k: v if isinstance(v, str) else json.dumps(v) for k, v in self.json_body().items()})
        elif raw:
            found.update(parse_qsl(raw.decode("utf-8"), keep_blank_values=True))
        return found

    def send_json(self, status, value):
        self.send_bytes(status, json.dumps(value, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")

    def send_bytes(self, status, body, content_type, headers=()):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)


def serve(handler, port, app):
    """Binds 127.0.0.1:port (0 = a free port); the handler reaches its stand-in as self.server.app."""
    server = ThreadingHTTPServer((HOST, port), handler)
    server.daemon_threads = True
    server.app = app
    return server
