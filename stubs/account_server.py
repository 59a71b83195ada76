"""Stand-in for the account server of the subscription check (TitoSubscriptionManager.serverUrl,
https://cuentas.musicgo.example) and its cloud sync endpoint (CloudSyncManager).

It is a licence check, so this stand-in refuses every sign-in and every session check, whatever is
sent, with the message the app's gate shows. Nothing passes it. The sync endpoint works: per bearer
token (and appId) it keeps in memory the last "data" POSTed and returns it on GET as
{"ok": true, "data": {...}}.
"""
import json

HOSTS = ("cuentas.musicgo.example",)
SYNC = {}  # (token, appId) -> the last "data" object posted


def claims(host):
    return host in HOSTS


def _json(req, status, obj):
    req.send(status, json.dumps(obj, ensure_ascii=False))


def _body(req):
    try:
        obj = json.loads(req.body or b"{}")
        return obj if isinstance(obj, dict) else {}
    except ValueError:
        return {}


def _token(req):
    auth = req.headers.get("Authorization") or ""
    return auth[len("Bearer "):].strip() if auth.startswith("Bearer ") else ""


def handle(req):
    body = _body(req) if req.method == "POST" else {}
    app = body.get("appId") or req.arg("appId") or "?"
    if req.path == "/api/app/login" and req.method == "POST":
        user = str(body.get("username") or "").strip()
        if not user or not body.get("password"):
            return _json(req, 400, {"ok": False, "message": "Escribe tu usuario y tu contraseña."})
        return _json(req, 403, {"ok": False, "message":
                                "La cuenta «%s» no tiene una suscripción activa para %s." % (user, app)})
    if req.path == "/api/app/verify" and req.method == "POST":
        if not _token(req):
            return _json(req, 401, {"ok": False, "message": "Falta la sesión."})
        return _json(req, 403, {"ok": False, "message":
                                "Tu suscripción a %s no está activa. Renuévala para seguir." % app})
    if req.path == "/api/app/sync":
        token = _token(req)
        if not token:
            return _json(req, 401, {"ok": False, "message": "Falta la sesión."})
        if req.method == "POST":
            data = body.get("data")
            if not isinstance(data, dict):
                return _json(req, 400, {"ok": False, "message": "Falta el objeto data."})
            SYNC[(token, app)] = data
            return _json(req, 200, {"ok": True})
        if req.method == "GET":
            return _json(req, 200, {"ok": True, "data": SYNC.get((token, app), {})})
    _json(req, 404, {"ok": False, "message": "No existe %s %s" % (req.method, req.path)})
