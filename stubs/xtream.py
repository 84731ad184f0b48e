"""Stand-in for an Xtream Codes server (the panel's DNS): player_api.php and the stream paths.

Catalog and accounts come from data/xtream.json. Shapes are those of the Xtream Codes API:
- player_api.php?username=U&password=P: {"user_info": {auth, status, exp_date (epoch s), ...}, "server_info": {...}};
  unknown user or wrong password: {"user_info": {"auth": 0}}.
- &action=get_live_categories | get_vod_categories | get_series_categories: [{category_id, category_name, parent_id}]
- &action=get_live_streams | get_vod_streams | get_series [&category_id=]: lists of streams/series
- &action=get_short_epg&stream_id=[&limit=4]: {"epg_listings": [...]}, title and description base64 as on Xtream;
  the listings are made from each channel's programme cycle, around the current time.
- &action=get_vod_info&vod_id= and get_series_info&series_id=: {info, movie_data} and {seasons, info, episodes{"n": [..]}}
  Catalog actions need an active account: 403 {"user_info": {"auth": 0, ...}} otherwise.
- /live/U/P/ID.ts (any extension but m3u8): an MPEG-TS stream without end, paced at its own rate (PACKETS_PER_SECOND),
  until the client closes the connection; /live/U/P/ID.m3u8: a live HLS playlist whose segments are
  /live/U/P/ID/SEQ.ts; /movie/U/P/ID.ext and /series/U/P/EPISODE_ID.ext: a fixed MPEG-TS body, with ranges.
  Any path prefix before these is accepted (a second DNS can be http://host:port/reserva).
- Artwork: every channel, movie, series and episode has its URL at the stand-in (stream_icon, cover, movie_image,
  cover_big, backdrop_path), /images/KIND/ID.png: a small PNG of one colour per kind, made here.
Every account starts expired (or disabled, as its data says). Only a test's own call makes one active:
POST /_test/activate {"username": U, "seconds": N (default 30 days)}; POST /_test/expire {"username": U};
POST /_test/reset puts every account and nothing else back as the data has it.
"""
import base64
import itertools
import threading
import time
import zlib
from datetime import datetime, timedelta, timezone

from common import HOST, Handler, load

ZONE = timezone(timedelta(hours=-3))  # America/Sao_Paulo, no daylight saving time
FILE_PACKETS = 1000  # the body of every movie and episode
SEGMENT_SECONDS, SEGMENT_PACKETS = 2, 200
PACKETS_PER_SECOND = 500  # the rate the PTS counts: 94 KB/s


def _png(width, height, rgb):
    """A PNG of one colour (8-bit RGB, unfiltered rows)."""
    def chunk(kind, data):
        return len(data).to_bytes(4, "big") + kind + data + zlib.crc32(kind + data).to_bytes(4, "big")
    header = width.to_bytes(4, "big") + height.to_bytes(4, "big") + bytes([8, 2, 0, 0, 0])
    pixels = zlib.compress((b"\x00" + bytes(rgb) * width) * height)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header) + chunk(b"IDAT", pixels) + chunk(b"IEND", b"")


ARTWORK = {kind: _png(40, 60, rgb) for kind, rgb in
           {"live": (200, 60, 60), "movie": (50, 110, 220), "series": (40, 160, 90), "episode": (220, 150, 40)}.items()}


# ---- MPEG-TS: PAT, PMT, then PES packets (private stream 1) on PID 0x100; tables every 50 packets ----
def _crc32(data):
    crc = 0xFFFFFFFF
    for byte in data:
        crc ^= byte << 24
        for _ in range(8):
            crc = ((crc << 1) ^ 0x04C11DB7 if crc & 0x80000000 else crc << 1) & 0xFFFFFFFF
    return crc


def _section(table):
    return table + _crc32(table).to_bytes(4, "big")


PAT = _section(bytes([0x00, 0xB0, 0x0D, 0x00, 0x01, 0xC1, 0x00, 0x00, 0x00, 0x01, 0xF0, 0x00]))
PMT = _section(bytes([0x02, 0xB0, 0x12, 0x00, 0x01, 0xC1, 0x00, 0x00, 0xE1, 0x00, 0xF0, 0x00,
                      0x06, 0xE1, 0x00, 0xF0, 0x00]))


def _packet(pid, cc, payload, start):
    head = bytes([0x47, (0x40 if start else 0) | pid >> 8, pid & 0xFF, 0x10 | (cc & 0x0F)])
    return head + payload + b"\xff" * (184 - len(payload))


def _pts(value):
    return bytes([0x21 | ((value >> 29) & 0x0E), (value >> 22) & 0xFF, 0x01 | ((value >> 14) & 0xFE),
                  (value >> 7) & 0xFF, 0x01 | ((value << 1) & 0xFE)])


def ts_packet(index, label):
    """The packet at an absolute index of a stream; continuity counters and PTS follow from the index."""
    tables, slot = divmod(index, 50)
    if slot == 0:
        return _packet(0x0000, tables, b"\x00" + PAT, True)
    if slot == 1:
        return _packet(0x1000, tables, b"\x00" + PMT, True)
    pes_index = index - 2 * tables - 2
    text = f"{label} {index}".encode()[:170].ljust(170, b" ")
    pes = b"\x00\x00\x01\xBD" + (178).to_bytes(2, "big") + b"\x80\x80\x05" + _pts(index * 90000 // PACKETS_PER_SECOND % (1 << 33)) + text
    return _packet(0x0100, pes_index, pes, True)


def ts_bytes(first, count, label):
    return b"".join(ts_packet(i, label) for i in range(first, first + count))


class Xtream:
    def __init__(self, data=None):
        self.data = data or load("xtream.json")
        self.lock = threading.Lock()
        self.port = 0
        self.reset()

    def reset(self):
        now = int(time.time())
        with self.lock:
            self.accounts = {}
            for a in self.data["accounts"]:
                self.accounts[a["username"]] = {
                    "password": a["password"],
                    # Data can make an account disabled or banned, never active.
                    "status": a["status"] if a.get("status") in ("Disabled", "Banned") else "Expired",
                    "exp_date": now - max(1, int(a.get("expired_days_ago", 1))) * 86400,
                    "created_at": now - int(a.get("created_days_ago", 30)) * 86400,
                    "max_connections": str(a.get("max_connections", 1)),
                }

    def activate(self, username, seconds):
        with self.lock:
            account = self.accounts.get(username)
            if account is None:
                return None
            account["status"] = "Active"
            account["exp_date"] = int(time.time()) + int(seconds)
            return dict(account)

    def expire(self, username):
        with self.lock:
            account = self.accounts.get(username)
            if account is None:
                return None
            account["status"] = "Expired"
            account["exp_date"] = min(account["exp_date"], int(time.time()) - 1)
            return dict(account)

    # ---- accounts ----
    def account(self, username, password):
        with self.lock:
            account = self.accounts.get(username)
            return dict(account) if account and account["password"] == password else None

    @staticmethod
    def status(account):
        if account["status"] == "Active" and account["exp_date"] <= time.time():
            return "Expired"
        return account["status"]

    def user_info(self, username, account):
        return {
            "username": username, "password": account["password"], "message": "", "auth": 1,
            "status": self.status(account), "exp_date": str(account["exp_date"]), "is_trial": "0",
            "active_cons": "0", "created_at": str(account["created_at"]),
            "max_connections": account["max_connections"], "allowed_output_formats": ["m3u8", "ts"],
        }

    def server_info(self):
        now = datetime.now(ZONE)
        return {"url": "127.0.0.1", "port": str(self.port), "https_port": "", "server_protocol": "http",
                "rtmp_port": "", "timezone": "America/Sao_Paulo", "timestamp_now": int(now.timestamp()),
                "time_now": now.strftime("%Y-%m-%d %H:%M:%S")}

    # ---- catalog ----
    def artwork(self, kind, item_id):
        return f"http://{HOST}:{self.port}/images/{kind}/{item_id}.png"

    def adult(self, kind, category_id):
        return any(c["id"] == category_id and c.get("adult") for c in self.data[kind + "_categories"])

    def categories(self, kind):
        return [{"category_id": c["id"], "category_name": c["name"], "parent_id": 0}
                for c in self.data[kind + "_categories"]]

    def live_streams(self, category_id=None):
        added = str(int(time.time()) - 30 * 86400)
        return [{"num": n, "name": s["name"], "stream_type": "live", "stream_id": s["id"],
                 "stream_icon": self.artwork("live", s["id"]),
                 "epg_channel_id": s["epg_id"], "added": added, "is_adult": int(self.adult("live", s["category"])),
                 "category_id": s["category"], "category_ids": [int(s["category"])], "custom_sid": "",
                 "tv_archive": 0, "direct_source": "", "tv_archive_duration": 0}
                for n, s in enumerate(self.data["live_streams"], 1)
                if category_id in (None, "", s["category"])]

    def short_epg(self, stream_id, limit):
        stream = next((s for s in self.data["live_streams"] if str(s["id"]) == stream_id), None)
        if stream is None:
            return {"epg_listings": []}
        programmes = stream["epg"]
        cycle = sum(p[2] for p in programmes) * 60
        now = int(time.time())
        start, index = now - now % cycle, 0  # the cycles run back to back from the epoch
        while start + programmes[index][2] * 60 <= now:
            start += programmes[index][2] * 60
            index = (index + 1) % len(programmes)
        listings = []
        for _ in range(limit):
            title, description, minutes = programmes[index]
            stop = start + minutes * 60
            listings.append({
                "id": str(start), "epg_id": str(stream["id"]), "lang": "pt", "channel_id": stream["epg_id"],
                "title": base64.b64encode(title.encode()).decode(),
                "description": base64.b64encode(description.encode()).decode(),
                "start": datetime.fromtimestamp(start, ZONE).strftime("%Y-%m-%d %H:%M:%S"),
                "end": datetime.fromtimestamp(stop, ZONE).strftime("%Y-%m-%d %H:%M:%S"),
                "start_timestamp": str(start), "stop_timestamp": str(stop), "stream_id": str(stream["id"]),
            })
            start, index = stop, (index + 1) % len(programmes)
        return {"epg_listings": listings}

    def movie_entry(self, n, m):
        return {"num": n, "name": m["name"], "stream_type": "movie", "stream_id": m["id"],
                "stream_icon": self.artwork("movie", m["id"]),
                "rating": m["rating"], "rating_5based": round(float(m["rating"]) / 2, 1),
                "added": str(int(time.time()) - n * 86400), "is_adult": int(self.adult("vod", m["category"])),
                "category_id": m["category"], "category_ids": [int(m["category"])],
                "container_extension": m["ext"], "custom_sid": "", "direct_source": ""}

    def vod_streams(self, category_id=None):
        return [self.movie_entry(n, m) for n, m in enumerate(self.data["movies"], 1)
                if category_id in (None, "", m["category"])]

    def vod_info(self, vod_id):
        for n, m in enumerate(self.data["movies"], 1):
            if str(m["id"]) == vod_id:
                entry = self.movie_entry(n, m)
                minutes = m["minutes"]
                image = entry["stream_icon"]
                info = {"name": m["name"], "o_name": m["name"], "movie_image": image, "cover_big": image,
                        "backdrop_path": [image],
                        "releasedate": m["released"], "year": m["year"], "youtube_trailer": "", "director": m["director"],
                        "actors": m["cast"], "cast": m["cast"], "description": m["plot"], "plot": m["plot"],
                        "genre": m["genre"], "rating": m["rating"], "duration_secs": minutes * 60,
                        "duration": f"{minutes // 60:02d}:{minutes % 60:02d}:00", "tmdb_id": ""}
                data = {k: entry[k] for k in ("stream_id", "name", "added", "category_id", "category_ids",
                                              "container_extension", "custom_sid", "direct_source")}
                return {"info": info, "movie_data": data}
        return None

    def series_entry(self, n, s):
        image = self.artwork("series", s["id"])
        return {"num": n, "name": s["name"], "series_id": s["id"], "cover": image, "plot": s["plot"], "cast": s["cast"],
                "director": s["director"], "genre": s["genre"], "releaseDate": s["released"],
                "release_date": s["released"], "year": s["year"], "last_modified": str(int(time.time()) - n * 86400),
                "rating": s["rating"], "rating_5based": round(float(s["rating"]) / 2, 1), "backdrop_path": [image],
                "youtube_trailer": "", "episode_run_time": str(s["episode_minutes"]),
                "category_id": s["category"], "category_ids": [int(s["category"])]}

    def series(self, category_id=None):
        return [self.series_entry(n, s) for n, s in enumerate(self.data["series"], 1)
                if category_id in (None, "", s["category"])]

    def series_info(self, series_id):
        for n, s in enumerate(self.data["series"], 1):
            if str(s["id"]) == series_id:
                info = {k: v for k, v in self.series_entry(n, s).items() if k not in ("num", "series_id")}
                seconds = s["episode_minutes"] * 60
                seasons, episodes = [], {}
                for season in s["seasons"]:
                    seasons.append({"id": season["number"], "season_number": season["number"], "name": season["name"],
                                    "air_date": season["air_date"], "episode_count": len(season["episodes"]),
                                    "overview": "", "cover": "", "cover_big": "", "vote_average": 0})
                    episodes[str(season["number"])] = [{
                        "id": str(e["id"]), "episode_num": e["num"], "season": season["number"],
                        "title": f"{s['name']} - S{season['number']:02d}E{e['num']:02d} - {e['title']}",
                        "container_extension": "mp4", "custom_sid": "", "added": info["last_modified"],
                        "direct_source": "",
                        "info": {"movie_image": self.artwork("episode", e["id"]), "plot": e["plot"],
                                 "releasedate": season["air_date"],
                                 "duration_secs": seconds, "duration": f"00:{seconds // 60:02d}:00", "rating": 0},
                    } for e in season["episodes"]]
                return {"seasons": seasons, "info": info, "episodes": episodes}
        return None

    def has_content(self, kind, content_id):
        if kind == "live":
            return any(str(s["id"]) == content_id for s in self.data["live_streams"])
        if kind == "movie":
            return any(str(m["id"]) == content_id for m in self.data["movies"])
        return any(str(e["id"]) == content_id
                   for s in self.data["series"] for season in s["seasons"] for e in season["episodes"])


class XtreamHandler(Handler):
    def do_GET(self):
        self.route()

    def do_HEAD(self):
        self.route()

    def do_POST(self):
        self.route()

    def route(self):
        app = self.server.app
        path = self.path_only
        if path.startswith("/_test/") and self.command == "POST":
            return self.test_call(app, path[len("/_test/"):])
        if path.endswith("/player_api.php"):
            return self.player_api(app, self.values())
        parts = path.strip("/").split("/")
        if len(parts) == 3 and parts[0] == "images" and parts[1] in ARTWORK:
            return self.send_bytes(200, ARTWORK[parts[1]], "image/png")
        for at, part in enumerate(parts):
            if part in ("live", "movie", "series") and len(parts) - at in (4, 5):
                return self.stream(app, part, parts[at + 1:])
        self.send_json(404, {"message": "Not found"})

    def test_call(self, app, name):
        body = self.json_body()
        if name == "reset":
            app.reset()
            return self.send_json(200, {"ok": True})
        username = str(body.get("username", ""))
        if name == "activate":
            seconds = body.get("seconds", 30 * 86400)
            account = app.activate(username, seconds)
        elif name == "expire":
            account = app.expire(username)
        else:
            return self.send_json(404, {"ok": False, "message": "Unknown test call"})
        if account is None:
            return self.send_json(404, {"ok": False, "message": "Unknown account"})
        self.send_json(200, {"ok": True, "user_info": app.user_info(username, account)})

    def player_api(self, app, values):
        username, action = values.get("username", ""), values.get("action", "")
        account = app.account(username, values.get("password", ""))
        if not action:
            if account is None:
                return self.send_json(200, {"user_info": {"auth": 0}})
            return self.send_json(200, {"user_info": app.user_info(username, account), "server_info": app.server_info()})
        if account is None or app.status(account) != "Active":
            status = app.status(account) if account else ""
            return self.send_json(403, {"user_info": {"auth": 0, "status": status}})
        category = values.get("category_id")
        lists = {
            "get_live_categories": lambda: app.categories("live"),
            "get_vod_categories": lambda: app.categories("vod"),
            "get_series_categories": lambda: app.categories("series"),
            "get_live_streams": lambda: app.live_streams(category),
            "get_vod_streams": lambda: app.vod_streams(category),
            "get_series": lambda: app.series(category),
            "get_short_epg": lambda: app.short_epg(values.get("stream_id", ""), int(values.get("limit") or 4)),
            "get_vod_info": lambda: app.vod_info(values.get("vod_id", "")),
            "get_series_info": lambda: app.series_info(values.get("series_id", "")),
        }
        if action not in lists:
            return self.send_json(400, {"message": f"Unknown action {action}"})
        result = lists[action]()
        if result is None:
            return self.send_json(404, {"message": "Not found"})
        self.send_json(200, result)

    def stream(self, app, kind, rest):
        username, password = rest[0], rest[1]
        account = app.account(username, password)
        if account is None or app.status(account) != "Active":
            return self.send_bytes(403, b"Access denied", "text/plain")
        segment = len(rest) == 4  # /live/U/P/ID/SEQ.ts
        content_id, _, ext = rest[2].partition(".") if not segment else (rest[2], "", "ts")
        if (segment and kind != "live") or not app.has_content(kind, content_id):
            return self.send_bytes(404, b"Not found", "text/plain")
        label = f"{kind}/{content_id}"
        if segment:
            seq = int(rest[3].partition(".")[0] or 0)
            return self.send_bytes(200, ts_bytes(seq * SEGMENT_PACKETS, SEGMENT_PACKETS, label), "video/mp2t")
        if kind == "live" and ext == "m3u8":
            return self.send_bytes(200, self.playlist(content_id), "application/vnd.apple.mpegurl")
        if kind == "live":
            return self.live(label)
        self.file(ts_bytes(0, FILE_PACKETS, label))

    @staticmethod
    def playlist(content_id):
        seq = int(time.time()) // SEGMENT_SECONDS
        lines = ["#EXTM3U", "#EXT-X-VERSION:3", f"#EXT-X-TARGETDURATION:{SEGMENT_SECONDS}",
                 f"#EXT-X-MEDIA-SEQUENCE:{seq - 2}"]
        for n in range(seq - 2, seq + 1):
            lines += [f"#EXTINF:{SEGMENT_SECONDS}.0,", f"{content_id}/{n}.ts"]
        return ("\n".join(lines) + "\n").encode()

    def live(self, label):
        self.send_response(200)
        self.send_header("Content-Type", "video/mp2t")
        self.send_header("Connection", "close")
        self.end_headers()
        self.close_connection = True
        if self.command == "HEAD":
            return
        started = time.time()
        first = int(started * PACKETS_PER_SECOND) // 50 * 50  # starts with the PAT and PMT
        try:
            for chunk in itertools.count(0, 50):  # until the client closes the connection
                self.wfile.write(ts_bytes(first + chunk, 50, label))
                self.wfile.flush()
                time.sleep(max(0.0, started + (chunk + 50) / PACKETS_PER_SECOND - time.time()))
        except (BrokenPipeError, ConnectionResetError):
            pass

    def file(self, body):
        size, first, last, status = len(body), 0, len(body) - 1, 200
        wanted = self.headers.get("Range", "")
        if wanted.startswith("bytes="):
            a, _, b = wanted[6:].split(",")[0].partition("-")
            first, last = (int(a), int(b) if b else size - 1) if a else (max(0, size - int(b)), size - 1)
            if first >= size:
                return self.send_bytes(416, b"", "video/mp2t", [("Content-Range", f"bytes */{size}")])
            last, status = min(last, size - 1), 206
        headers = [("Accept-Ranges", "bytes")]
        if status == 206:
            headers.append(("Content-Range", f"bytes {first}-{last}/{size}"))
        self.send_bytes(status, body[first:last + 1], "video/mp2t", headers)
