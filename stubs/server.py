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
  POST /forum              the forum's XML-RPC API, answered from data/forum.json: boards, topics
                           (pinned "TOP", announcements "ANN"), sign-in with a session cookie,
                           per-user subscriptions and unread state, new topics, conversations,
                           statistics, sign-up, online users
  GET  /twitter/statuses/user_timeline.json?screen_name=, /twitter/search/tweets.json?q=,
       /twitter/collections/entries.json?id=, /twitter/lists/statuses.json?slug=&owner_screen_name=
                           tweets as JSON (newest first) from data/twitter.json, each filtered
                           for real; an Authorization header with a consumer key is required
  POST /twitter/statuses   body {"user": ..., "text": ...}: adds a tweet
"""
import json
import os
import secrets
import struct
import sys
import time
import zlib
from datetime import datetime, timedelta, timezone
from email.utils import format_datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse
from xmlrpc.client import Binary, Fault, dumps, loads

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


FORUM = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "forum.json")))
TOPICS = []
for spec in FORUM["topics"]:
    for n in range(1, spec.get("count", 1) + 1):
        TOPICS.append(dict(spec, id=str(len(TOPICS) + 1), title=spec["title"].replace("%d", str(n)),
                           time=START + timedelta(hours=len(TOPICS) + 1), replies=list(spec.get("replies", []))))
CONVERSATIONS = []
for spec in FORUM["conversations"]:
    for n in range(1, spec.get("count", 1) + 1):
        CONVERSATIONS.append(dict(spec, id=str(len(CONVERSATIONS) + 1), subject=spec["subject"].replace("%d", str(n)),
                                  time=START + timedelta(hours=len(CONVERSATIONS) + 1)))
SESSIONS = {}
TWITTER = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "twitter.json")))


def tweets(kind, query):
    """The tweets a timeline request (kind, query) asks for, newest first."""
    arg = lambda name: query.get(name, [""])[0]
    users = {u["screen_name"]: u for u in TWITTER["users"]}
    lists = {(l["slug"], l["owner"]): l["members"] for l in TWITTER["lists"]}
    return [
        {"id": t["id"], "text": t["text"], "user": {"name": users[t["user"]]["name"], "screen_name": t["user"]},
         "created_at": (START + timedelta(hours=t["id"])).strftime("%a %b %d %H:%M:%S +0000 %Y")}
        for t in sorted(TWITTER["tweets"], key=lambda t: t["id"], reverse=True)
        if (kind == "statuses/user_timeline.json" and t["user"] == arg("screen_name"))
        or (kind == "search/tweets.json" and arg("q").lower() in t["text"].lower())
        or (kind == "collections/entries.json" and t["id"] in TWITTER["collections"].get(arg("id"), []))
        or (kind == "lists/statuses.json" and t["user"] in lists.get((arg("slug"), arg("owner_screen_name")), []))]


def user(name):
    return next((u for u in FORUM["users"] if u["username"] == name), None)


def icon(u):
    return BASE + u["icon_url"] if u and u["icon_url"] else ""


def topic_struct(t, me):
    author = user(t["author"])
    return {"forum_id": t["forum"], "topic_id": t["id"], "topic_title": t["title"], "topic_author_id": author["id"],
            "topic_author_name": author["username"], "icon_url": icon(author), "short_content": t.get("text", t["title"] + "."),
            "reply_number": len(t["replies"]), "view_number": t.get("views", 0), "post_time": t["time"],
            "last_reply_time": t["time"] + timedelta(minutes=10 * len(t["replies"])),
            "last_reply_author_name": (t["replies"] or [t["author"]])[-1], "is_closed": t.get("closed", False),
            "is_subscribed": bool(me) and t["id"] in subscriptions(me)["topics"],
            "new_post": bool(me) and t["author"] != me and t["id"] not in FORUM["read"].setdefault(me, [])}


def board_struct(b, me):
    unread = any(topic_struct(t, me)["new_post"] for t in TOPICS if t["forum"] == b["id"])
    return {"forum_id": b["id"], "parent_id": b["parent_id"], "forum_name": b["name"], "description": b["description"],
            "logo_url": "", "sub_only": b.get("category", False), "new_post": unread}


def subscriptions(me):
    return FORUM["subscriptions"].setdefault(me, {"topics": [], "forums": []})


def page(items, start, end, me):
    items = sorted(items, key=lambda t: t["time"], reverse=True)[start:end + 1]
    return {"topics": [topic_struct(t, me) for t in items]}


def forum_call(method, params, me, handler):
    """Answers one forum API call; me is the signed-in user's name or None."""
    everyone = lambda: [t for t in TOPICS if t.get("kind", "") == ""]
    if method == "get_config":
        return FORUM["config"]
    if method == "get_forum":
        return {"forums": [board_struct(b, me) for b in FORUM["boards"]]}
    if method == "login":
        u = user(params[0])
        if not u or u["password"] != params[1]:
            return {"result": False, "result_text": "Wrong user name or password"}
        token = secrets.token_hex(8)
        SESSIONS[token] = u["username"]
        handler.cookie = "forum_session=%s; Path=/" % token
        return {"result": True}
    if method == "logout_user":
        SESSIONS.pop(handler.session, None)
        return {"result": True}
    if method == "register":
        if not params[0].strip() or not params[1]:
            return {"result": False, "result_text": "Please enter a user name and a password"}
        if not FORUM["config"]["sign_up"] or user(params[0]):
            return {"result": False, "result_text": "That user name is taken"}
        FORUM["users"].append({"id": str(len(FORUM["users"]) + 1), "username": params[0], "password": params[1],
                               "email": params[2], "icon_url": ""})
        return {"result": True}
    if method == "get_topic":
        forum, start, end, mode = params
        return page([t for t in TOPICS if t["forum"] == forum and t.get("kind", "") == mode], start, end, me)
    if method == "get_latest_topic":
        return page(everyone(), params[0], params[1], me)
    if method == "search_topic":
        if not me and not FORUM["config"]["guest_search"]:
            return {"result": False, "result_text": "Please sign in to search"}
        return page([t for t in TOPICS if params[0].lower() in t["title"].lower()], params[1], params[2], me)
    if method in ("get_user_topic", "get_user_reply_post"):
        u = user(params[0] or me or "")
        if not u:
            return {"result": False, "result_text": "No such user"}
        field = (lambda t: t["author"] == u["username"]) if method == "get_user_topic" else (lambda t: u["username"] in t["replies"])
        return dict(page([t for t in TOPICS if field(t)], 0, 49, me), result=True)
    if method == "get_online_users":
        names = sorted(set(SESSIONS.values()) | set(FORUM["online"]))
        return {"list": [{"username": n, "icon_url": icon(user(n))} for n in names]}
    if method == "get_board_stat":
        numbers = {"total_threads": len(TOPICS), "total_posts": sum(1 + len(t["replies"]) for t in TOPICS),
                   "total_members": len(FORUM["users"]), "active_members": len({t["author"] for t in TOPICS}),
                   "total_online": len(set(SESSIONS.values())) + FORUM["guests_online"], "guest_online": FORUM["guests_online"]}
        return {key: numbers[key] for key in FORUM["statistics"]}
    if not me:
        if method in ("get_subscribed_topic", "get_unread_topic", "get_participated_topic", "get_subscribed_forum"):
            return {"topics": [], "forums": []}
        return {"result": False, "result_text": "Please sign in"}
    if method == "get_user_info":
        u = user(me)
        return {"user_id": u["id"], "username": me, "icon_url": icon(u)}
    if method == "get_subscribed_topic":
        return page([t for t in TOPICS if t["id"] in subscriptions(me)["topics"]], params[0], params[1], me)
    if method == "get_subscribed_forum":
        return {"forums": [board_struct(b, me) for b in FORUM["boards"] if b["id"] in subscriptions(me)["forums"]]}
    if method == "get_unread_topic":
        return page([t for t in TOPICS if topic_struct(t, me)["new_post"]], params[0], params[1], me)
    if method == "get_participated_topic":
        name = params[0] or me
        return page([t for t in TOPICS if name == t["author"] or name in t["replies"]], params[1], params[2], me)
    if method in ("subscribe_topic", "unsubscribe_topic"):
        ids = subscriptions(me)["topics"]
        if params[0] in ids:
            ids.remove(params[0])
        if method == "subscribe_topic":
            ids.append(params[0])
        return {"result": True}
    if method == "new_topic":
        if not params[1].strip():
            return {"result": False, "result_text": "Please enter a subject"}
        TOPICS.append({"id": str(len(TOPICS) + 1), "forum": params[0], "title": params[1], "text": params[2], "author": me,
                       "replies": [], "time": datetime.now(timezone.utc)})
        return {"result": True, "topic_id": TOPICS[-1]["id"]}
    if method == "get_conversations":
        mine = [c for c in CONVERSATIONS if me in c["participants"]]
        mine = sorted(mine, key=lambda c: c["time"], reverse=True)[params[0]:params[1] + 1]
        return {"result": True, "list": [{"conv_id": c["id"], "conv_subject": c["subject"], "last_user_id": user(c["last_user"])["id"],
                                          "last_conv_time": c["time"],
                                          "participants": {user(n)["id"]: {"username": Binary(n.encode()), "icon_url": icon(user(n))}
                                                           for n in c["participants"]}} for c in mine]}
    if method == "new_conversation":
        if not all(user(n) for n in params[0]):
            return {"result": False, "result_text": "No such user"}
        CONVERSATIONS.append({"id": str(len(CONVERSATIONS) + 1), "subject": params[1], "participants": [me] + list(params[0]),
                              "last_user": me, "time": datetime.now(timezone.utc)})
        return {"result": True, "conv_id": CONVERSATIONS[-1]["id"]}
    raise Fault(1, "unknown method " + method)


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
        if parts[0] == "twitter":
            if "oauth_consumer_key" not in self.headers.get("Authorization", ""):
                return self.reply(401, b"no consumer key")
            found = tweets("/".join(parts[1:]), parse_qs(url.query))
            return self.reply(200, json.dumps(found).encode(), "application/json")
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
        if parts[0] == "forum":
            cookies = dict(c.strip().split("=", 1) for c in self.headers.get("Cookie", "").split(";") if "=" in c)
            self.session, self.cookie = cookies.get("forum_session"), None
            params, method = loads(self.body(), use_datetime=True)
            try:
                answer = dumps((forum_call(method, params, SESSIONS.get(self.session), self),), methodresponse=True)
            except Fault as fault:
                answer = dumps(fault, methodresponse=True)
            return self.reply(200, answer.encode(), "text/xml", [("Set-Cookie", self.cookie)] if self.cookie else [])
        if parts[0] == "twitter":
            tweet = json.loads(self.body())
            tweet["id"] = max(t["id"] for t in TWITTER["tweets"]) + 1
            TWITTER["tweets"].append(tweet)
            return self.reply(200, json.dumps(tweet).encode(), "application/json")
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
