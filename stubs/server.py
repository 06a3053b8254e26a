#!/usr/bin/env python3
"""Stand-in for the outside web servers the app talks to, for tests and the launcher.
Python standard library only. Usage: python3 stubs/server.py PORT

  GET  /feeds/news.rss, /feeds/tech.atom, /feeds/world.rdf, /feeds/show.rss
                           sample feeds (RSS 2.0, Atom, RDF; show.rss has media enclosures),
                           with Last-Modified, and 304 for a matching If-Modified-Since
  POST /feeds/<name>       body {"title": ..., "description": ...}: adds a newest article
  GET  /media/<name>       a media file of ?size= bytes (default 3000000), sent in slow
                           chunks so progress shows; "Range: bytes=N-" resumes it
  GET  /images/<name>.png  a small solid image
"""
import json
import struct
import sys
import time
import zlib
from datetime import datetime, timedelta, timezone
from email.utils import format_datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

BASE = "http://localhost:%d" % (int(sys.argv[1]) if len(sys.argv) > 1 else 8321)
START = datetime(2026, 11, 1, tzinfo=timezone.utc)
FEEDS = {
    "news.rss": {"format": "rss", "title": "Daily News", "prefix": "News story", "count": 60},
    "tech.atom": {"format": "atom", "title": "Tech Notes", "prefix": "Tech note", "count": 12},
    "world.rdf": {"format": "rdf", "title": "World Report", "prefix": "World report", "count": 8},
    "show.rss": {"format": "rss", "title": "The Show", "prefix": "Episode", "count": 5, "media": True},
}
for name, feed in FEEDS.items():
    feed["items"] = [{"title": "%s %d" % (feed["prefix"], i), "description": "Part %d of %s." % (i, feed["title"]),
                      "date": START + timedelta(hours=i)} for i in range(1, feed["count"] + 1)]
    feed["modified"] = format_datetime(START, usegmt=True)


def esc(text):
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace('"', "&quot;")


def render(name, feed):
    rows = []
    for i, item in enumerate(feed["items"], 1):
        link = "%s/articles/%s/%d" % (BASE, name, i)
        title, text = esc(item["title"]), esc(item["description"])
        if feed["format"] == "atom":
            rows.append('<entry><title>%s</title><link href="%s"/><id>%s</id><updated>%s</updated><summary>%s</summary></entry>'
                        % (title, link, link, item["date"].isoformat(), text))
        elif feed["format"] == "rdf":
            rows.append('<item rdf:about="%s"><title>%s</title><link>%s</link><description>%s</description><dc:date>%s</dc:date></item>'
                        % (link, title, link, text, item["date"].isoformat()))
        else:
            extra = '<media:thumbnail url="%s/images/%d.png"/>' % (BASE, i) if i % 10 == 0 else ""
            if feed.get("media"):
                extra += '<enclosure url="%s/media/%s-%d.mp3" type="audio/mpeg" length="3000000"/>' % (BASE, name[:-4], i)
            rows.append("<item><title>%s</title><link>%s</link><guid>%s</guid><pubDate>%s</pubDate><description>%s</description>%s</item>"
                        % (title, link, link, format_datetime(item["date"]), text, extra))
    head = esc(feed["title"])
    if feed["format"] == "atom":
        return '<feed xmlns="http://www.w3.org/2005/Atom"><title>%s</title>%s</feed>' % (head, "".join(rows))
    if feed["format"] == "rdf":
        return ('<rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#" xmlns="http://purl.org/rss/1.0/" '
                'xmlns:dc="http://purl.org/dc/elements/1.1/"><channel><title>%s</title></channel>%s</rdf:RDF>' % (head, "".join(rows)))
    return ('<rss version="2.0" xmlns:media="http://search.yahoo.com/mrss/"><channel><title>%s</title><link>%s</link>%s</channel></rss>'
            % (head, BASE, "".join(rows)))


def png(rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    raw = b"".join(b"\0" + bytes(rgb) * 16 for _ in range(16))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 16, 16, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def reply(self, code, body=b"", kind="text/plain", headers=()):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        for key, value in headers:
            self.send_header(key, value)
        self.end_headers()
        self.wfile.write(body)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length", 0)))

    def do_GET(self):
        url = urlparse(self.path)
        parts = url.path.strip("/").split("/")
        if parts[0] == "feeds" and len(parts) == 2 and parts[1] in FEEDS:
            feed = FEEDS[parts[1]]
            if self.headers.get("If-Modified-Since") == feed["modified"]:
                return self.reply(304)
            return self.reply(200, render(parts[1], feed).encode(), "application/xml", [("Last-Modified", feed["modified"])])
        if parts[0] == "media" and len(parts) == 2:
            return self.media(int(parse_qs(url.query).get("size", ["3000000"])[0]))
        if parts[0] == "images" and len(parts) == 2:
            return self.reply(200, png((200, 80 + len(parts[1]) * 10 % 150, 60)), "image/png")
        return self.reply(404, b"not found")

    def media(self, size):
        start = 0
        if self.headers.get("Range", "").startswith("bytes="):
            start = int(self.headers["Range"][6:].split("-")[0])
        self.send_response(206 if start else 200)
        self.send_header("Content-Type", "audio/mpeg")
        self.send_header("Content-Length", str(size - start))
        if start:
            self.send_header("Content-Range", "bytes %d-%d/%d" % (start, size - 1, size))
        self.end_headers()
        data = bytes(i % 251 for i in range(size))
        try:
            for offset in range(start, size, 65536):
                self.wfile.write(data[offset:min(size, offset + 65536)])
                time.sleep(0.02)
        except (BrokenPipeError, ConnectionResetError):
            self.close_connection = True

    def do_POST(self):
        parts = urlparse(self.path).path.strip("/").split("/")
        if parts[0] == "feeds" and len(parts) == 2 and parts[1] in FEEDS:
            feed = FEEDS[parts[1]]
            item = json.loads(self.body())
            item["date"] = feed["items"][-1]["date"] + timedelta(hours=1)
            feed["items"].append(item)
            feed["modified"] = format_datetime(datetime.now(timezone.utc), usegmt=True)
            return self.reply(200, b"ok")
        return self.reply(404, b"not found")

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("localhost", int(sys.argv[1]) if len(sys.argv) > 1 else 8321), Handler).serve_forever()
