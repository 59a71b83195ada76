"""Stand-in for the music services MusicGo reaches, over its own catalogue (stubs/catalogue.json).

Stands in for:
- Invidious instances (yt.chocolatemoo53.com, yewtu.be): GET /api/v1/search?q&type&sort&date&page
  (sort: relevance|rating|views|date; date: hour|today|week|month|year; 6 items a page).
- The Invidious `latest_version` stream proxy on every host the code names (those two and
  yt.streamproxy.example, yt.stream-host.example, media-proxy.example, yt.mirror.example,
  yt.audioproxy.example): GET /latest_version?id=ID&itag=N[&local=true]; the id must have 11
  characters (else 400). The bytes are served directly (a real instance redirects when local is not
  true; a redirect would leave the setting).
- YouTube InnerTube on www.youtube.com: POST /youtubei/v1/player {"videoId"} answers streamingData
  whose URLs are https://rr1---sn-stub.googlevideo.com/videoplayback?expire=..&id=ID&itag=N..
  (any 11-character id resolves; others get playabilityStatus ERROR), and POST /youtubei/v1/search
  {"query"} answers web-client videoRenderer items.
- The googlevideo media host (*.googlevideo.com /videoplayback): Range requests (200 or 206 with
  Content-Range), 403 when the URL's expire lies in the past.
  To test a re-resolve after a 403: give an id starting with "fail403" (11 characters, e.g.
  "fail403abcd"); the first player answer for that id in this server's run carries an expire in
  the past (so its media URL answers 403), later answers are fresh.
- Deezer (api.deezer.com): GET /search?q&limit&index; previews on cdnt-preview.dzcdn.net.
- Audius (api.audius.co): GET /v1/tracks/trending?genre&limit, /v1/tracks/search?query&limit,
  /v1/tracks/ID/stream.
- Google search suggestions (suggestqueries.google.com): GET /complete/search?q -> ["q", [..]].
- The cover-art hosts (img.youtube.com, i.ytimg.com, images.unsplash.com, Deezer's and Audius's
  image paths): a plain one-colour PNG per address.

Searches score each catalogue track by the query words found in its title, artist, genre and tags
(a word matches a catalogue word that starts with it or that it starts with); tracks with no word
found are left out. Media bytes are generated per id: a WAV (RIFF, PCM 16-bit mono, 8000 Hz,
6 seconds) of a tone whose frequency derives from the id, served as audio/wav whatever the itag.
"""
import json, math, os, re, struct, threading, time, unicodedata, zlib
from functools import lru_cache
from urllib.parse import quote

CATALOGUE = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "catalogue.json"), encoding="utf-8"))
INVIDIOUS = {"yt.chocolatemoo53.com", "yewtu.be"}
PROXIES = INVIDIOUS | {"yt.streamproxy.example", "yt.stream-host.example", "media-proxy.example",
                       "yt.mirror.example", "yt.audioproxy.example"}
IMAGES = {"img.youtube.com", "i.ytimg.com", "images.unsplash.com", "creatornode.audius.co"}
HOSTS = PROXIES | IMAGES | {"www.youtube.com", "api.deezer.com", "api.audius.co", "suggestqueries.google.com"}
PAGE = 6
STOP = {"del", "los", "las", "con", "the", "and", "para", "por"}
VIDEO_ID = re.compile(r"^[A-Za-z0-9_-]{11}$")
_player_calls, _lock = {}, threading.Lock()


def claims(host):
    return host in HOSTS or host.endswith(".googlevideo.com") or host.endswith(".dzcdn.net")


def norm(text):
    text = unicodedata.normalize("NFKD", text.lower())
    return "".join(c for c in text if not unicodedata.combining(c))


def words(text):
    return [w for w in re.split(r"[^a-z0-9]+", norm(text)) if len(w) >= 3 and w not in STOP]


def search(query, service, sort=None, date=None):
    """Catalogue tracks on `service` matching words of `query`, best first."""
    q = words(query)
    out = []
    for t in CATALOGUE:
        if service not in t["on"]:
            continue
        text = words(" ".join((t["title"], t["artist"], t["genre"], t["tags"])))
        score = sum(1 for w in q if any(x.startswith(w) or (len(x) >= 4 and w.startswith(x)) for x in text))
        max_age = {"hour": 1 / 24, "today": 1, "week": 7, "month": 31, "year": 365}.get(date)
        if score and (max_age is None or t["age_days"] <= max_age):
            out.append((score, t))
    if sort == "date":
        out.sort(key=lambda st: st[1]["age_days"])
    elif sort in ("views", "rating"):
        out.sort(key=lambda st: -st[1]["views"])
    else:
        out.sort(key=lambda st: (-st[0], -st[1]["views"]))
    return [t for _, t in out]


def num(value, default):
    try:
        return int(value)
    except (TypeError, ValueError):
        return default


# ── media ──

@lru_cache(maxsize=64)
def wav(media_id):
    rate, seconds = 8000, 6
    freq = 220 + zlib.crc32(media_id.encode()) % 660
    pcm = b"".join(struct.pack("<h", int(9000 * math.sin(2 * math.pi * freq * i / rate))) for i in range(rate * seconds))
    header = b"RIFF" + struct.pack("<I", 36 + len(pcm)) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate * 2, 2, 16)
    return header + b"data" + struct.pack("<I", len(pcm)) + pcm


def send_media(req, media_id):
    data, total = wav(media_id), len(wav(media_id))
    m = re.match(r"bytes=(\d*)-(\d*)", req.headers.get("Range") or "")
    if not m:
        return req.send(200, data, "audio/wav", {"Accept-Ranges": "bytes"})
    if m.group(1):
        start, end = int(m.group(1)), min(num(m.group(2), total - 1), total - 1)
    else:  # suffix range: the last N bytes
        start, end = max(total - num(m.group(2), 0), 0), total - 1
    if start >= total or start > end:
        return req.send(416, b"", "audio/wav", {"Content-Range": "bytes */%d" % total})
    req.send(206, data[start:end + 1], "audio/wav",
             {"Content-Range": "bytes %d-%d/%d" % (start, end, total), "Accept-Ranges": "bytes"})


@lru_cache(maxsize=64)
def cover(key):
    """A plain 96x96 PNG cover in one colour derived from the image's address."""
    c = zlib.crc32(key.encode())
    rgb = bytes(0x40 + ((c >> shift) & 0x7F) for shift in (16, 8, 0))
    raw = b"".join(b"\0" + rgb * 96 for _ in range(96))
    chunk = lambda kind, data: struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 96, 96, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


# ── YouTube InnerTube ──

def media_url(vid, itag, mime, expire):
    return ("https://rr1---sn-stub.googlevideo.com/videoplayback?expire=%d&id=%s&itag=%d&source=youtube&mime=%s&c=ANDROID"
            % (expire, vid, itag, quote(mime, safe="")))


def player(req):
    vid = str(json.loads(req.body or b"{}").get("videoId", ""))
    if not VIDEO_ID.match(vid):
        return req.send(200, json.dumps({"playabilityStatus": {"status": "ERROR", "reason": "Video unavailable"}}))
    with _lock:
        _player_calls[vid] = calls = _player_calls.get(vid, 0) + 1
    expire = int(time.time()) + (-60 if vid.startswith("fail403") and calls == 1 else 21540)
    t = next((t for t in CATALOGUE if t["id"] == vid), {"title": "Video " + vid, "artist": "Canal", "duration": 6})

    def fmt(itag, mime, **extra):
        return dict(itag=itag, url=media_url(vid, itag, mime.split(";")[0], expire), mimeType=mime, **extra)
    body = {
        "playabilityStatus": {"status": "OK"},
        "streamingData": {
            "expiresInSeconds": str(expire - int(time.time())),
            "formats": [fmt(18, 'video/mp4; codecs="avc1.42001E, mp4a.40.2"', width=640, height=360, qualityLabel="360p")],
            "adaptiveFormats": [fmt(137, 'video/mp4; codecs="avc1.640028"', width=1920, height=1080, qualityLabel="1080p"),
                                fmt(136, 'video/mp4; codecs="avc1.4d401f"', width=1280, height=720, qualityLabel="720p"),
                                fmt(135, 'video/mp4; codecs="avc1.4d401e"', width=854, height=480, qualityLabel="480p"),
                                fmt(140, 'audio/mp4; codecs="mp4a.40.2"', audioQuality="AUDIO_QUALITY_MEDIUM"),
                                fmt(251, 'audio/webm; codecs="opus"', audioQuality="AUDIO_QUALITY_MEDIUM")]},
        "videoDetails": {"videoId": vid, "title": t["title"], "author": t["artist"], "lengthSeconds": str(t["duration"])},
    }
    req.send(200, json.dumps(body))


def yt_search(req):
    query = str(json.loads(req.body or b"{}").get("query", ""))
    items = [{"videoRenderer": {
        "videoId": t["id"],
        "thumbnail": {"thumbnails": [{"url": "https://i.ytimg.com/vi/%s/hqdefault.jpg" % t["id"], "width": 480, "height": 360}]},
        "title": {"runs": [{"text": t["title"]}]},
        "ownerText": {"runs": [{"text": t["artist"]}]},
        "lengthText": {"simpleText": "%d:%02d" % divmod(t["duration"], 60)},
        "viewCountText": {"simpleText": "%d vistas" % t["views"]},
    }} for t in search(query, "youtube")[:20]]
    req.send(200, json.dumps({"contents": {"twoColumnSearchResultsRenderer": {"primaryContents": {
        "sectionListRenderer": {"contents": [{"itemSectionRenderer": {"contents": items}}]}}}}}))


# ── Invidious, Deezer, Audius, suggestions ──

def invidious_search(req):
    page = max(num(req.arg("page"), 1), 1)
    found = search(req.arg("q", ""), "youtube", req.arg("sort"), req.arg("date"))[(page - 1) * PAGE:page * PAGE]
    now = int(time.time())
    req.send(200, json.dumps([{
        "type": "video", "title": t["title"], "videoId": t["id"], "author": t["artist"],
        "videoThumbnails": [{"quality": "high", "url": "https://i.ytimg.com/vi/%s/hqdefault.jpg" % t["id"], "width": 480, "height": 360}],
        "viewCount": t["views"], "published": now - t["age_days"] * 86400, "lengthSeconds": t["duration"],
    } for t in found]))


def deezer_id(t):
    return 100000000 + zlib.crc32(t["id"].encode()) % 900000000


def deezer_search(req):
    limit, index = num(req.arg("limit"), 25), num(req.arg("index"), 0)
    found = search(req.arg("q", ""), "deezer")
    page = found[index:index + limit]
    cover = "https://e-cdns-images.dzcdn.net/images/cover/%08x/%s-000000-80-0-0.jpg"
    req.send(200, json.dumps({"data": [{
        "id": deezer_id(t), "readable": True, "title": t["title"], "duration": t["duration"], "rank": t["views"] // 100,
        "preview": "https://cdnt-preview.dzcdn.net/api/1/1/%08x/%d" % (zlib.crc32(t["id"].encode()), deezer_id(t)),
        "artist": {"id": zlib.crc32(t["artist"].encode()), "name": t["artist"], "type": "artist"},
        "album": {"title": t["title"], "cover_medium": cover % (zlib.crc32(t["id"].encode()), "250x250"),
                  "cover_xl": cover % (zlib.crc32(t["id"].encode()), "1000x1000"), "type": "album"},
        "type": "track"} for t in page], "total": len(found)}))


def audius_id(t):
    n, s = zlib.crc32(t["id"].encode()), ""
    for _ in range(5):
        n, r = divmod(n, 62)
        s += "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"[r]
    return s


def audius_tracks(req, found):
    limit = num(req.arg("limit"), 25)
    art = "https://creatornode.audius.co/content/%s/%s.jpg"
    req.send(200, json.dumps({"data": [{
        "id": audius_id(t), "title": t["title"], "duration": t["duration"], "genre": t["audius_genre"],
        "play_count": t["views"] // 1000, "user": {"name": t["artist"], "handle": norm(t["artist"]).replace(" ", "")},
        "artwork": {k: art % (audius_id(t), k) for k in ("150x150", "480x480", "1000x1000")},
    } for t in found[:limit]], "latest_chain_block": int(time.time()) // 2}))


def suggestions(req):
    q = norm(req.arg("q", "")).strip()
    out = []
    for t in sorted(CATALOGUE, key=lambda t: -t["views"]):
        for s in (t["title"], t["artist"], t["artist"] + " " + t["title"]):
            n = norm(s)
            if q and (n.startswith(q) or (" " + q) in n) and s.lower() not in out:
                out.append(s.lower())
    req.send(200, json.dumps([req.arg("q", ""), out[:10]], ensure_ascii=False), "text/javascript; charset=UTF-8")


def handle(req):
    host, path = req.host, req.path
    if host in PROXIES and path == "/latest_version":
        vid = req.arg("id", "")
        return send_media(req, vid) if VIDEO_ID.match(vid) else req.send(400, '{"error": "Invalid video id"}')
    if host in IMAGES or (host.endswith(".dzcdn.net") and path.startswith("/images/")):
        return req.send(200, cover(host + path), "image/png")
    if host in INVIDIOUS and path == "/api/v1/search":
        return invidious_search(req)
    if host.endswith(".googlevideo.com") and path == "/videoplayback":
        if not VIDEO_ID.match(req.arg("id", "")):
            return req.send(404, b"", "text/plain")
        if num(req.arg("expire"), 0) < time.time():
            return req.send(403, b"", "text/plain")
        return send_media(req, req.arg("id"))
    if host == "www.youtube.com" and path == "/youtubei/v1/player":
        return player(req)
    if host == "www.youtube.com" and path == "/youtubei/v1/search":
        return yt_search(req)
    if host == "api.deezer.com" and path == "/search":
        return deezer_search(req)
    if host.endswith(".dzcdn.net") and path.startswith("/api/1/1/"):
        return send_media(req, "dz" + path.rsplit("/", 1)[-1])
    if host == "api.audius.co":
        on = [t for t in CATALOGUE if "audius" in t["on"]]
        if path == "/v1/tracks/trending":
            genre = (req.arg("genre") or "").lower()
            return audius_tracks(req, sorted((t for t in on if not genre or t["audius_genre"].lower() == genre),
                                             key=lambda t: -t["views"]))
        if path == "/v1/tracks/search":
            return audius_tracks(req, search(req.arg("query", ""), "audius"))
        m = re.match(r"^/v1/tracks/([A-Za-z0-9]+)/stream$", path)
        if m:
            return send_media(req, "audius" + m.group(1))
    if host == "suggestqueries.google.com" and path == "/complete/search":
        return suggestions(req)
    req.send(404, '{"error": "not found"}')
