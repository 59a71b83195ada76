"""Stand-in for a smart TV on the local network (a DLNA/UPnP MediaRenderer that also offers DIAL).

It is a plain device, not the app: SmartTvCastManager discovers it and sends it commands.
- Discovery: start(port) listens for SSDP M-SEARCH on UDP 127.0.0.1:<port> (the app sends its
  search there under the setting instead of the multicast group 239.255.255.250:1900) and answers
  with a LOCATION pointing at /tv.stub/description.xml on the HTTP server.
- GET  /tv.stub/description.xml  the device description (friendlyName, manufacturer, UDN, the
  AVTransport service with its controlURL) plus the DIAL "Application-URL" header.
- POST /tv.stub/upnp/control/AVTransport  SOAP actions (SetAVTransportURI, Play, Pause, Seek, Stop)
  are recorded and answered; Play with no URI set is a UPnP fault 701, and a URI that contains
  "refuse" is refused with fault 714, so the app's error path can be tried.
- POST /tv.stub/apps/<App>  DIAL launch (201 + Location of the running app); DELETE on it stops it.
- GET  /tv.stub/commands  the recorded commands as JSON, oldest first.
"""
import json, re, socket, threading

HOST = "tv.stub"
UDN = "uuid:5f9ec1b6-0000-4000-8000-7475bbb0c0de"
AVT = "urn:schemas-upnp-org:service:AVTransport:1"
TARGETS = ("ssdp:all", "upnp:rootdevice", "urn:schemas-upnp-org:device:MediaRenderer:1", AVT,
           "urn:dial-multiscreen-org:service:dial:1")
commands = []        # every command the TV received, as dicts
transport = {"uri": None, "state": "NO_MEDIA_PRESENT"}
lock = threading.Lock()


def claims(host):
    return host == HOST


def start(port):
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind(("127.0.0.1", port))

    def serve():
        while True:
            data, addr = sock.recvfrom(4096)
            text = data.decode("utf-8", "replace")
            st = re.search(r"^ST:\s*(.+?)\s*$", text, re.I | re.M)
            if not text.startswith("M-SEARCH") or "ssdp:discover" not in text or not st \
                    or st.group(1) not in TARGETS:
                continue
            reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                     "LOCATION: http://127.0.0.1:%d/%s/description.xml\r\nSERVER: Linux/5 UPnP/1.0 StubTV/1\r\n"
                     "ST: %s\r\nUSN: %s::%s\r\n\r\n" % (port, HOST, st.group(1), UDN, st.group(1)))
            sock.sendto(reply.encode(), addr)

    threading.Thread(target=serve, daemon=True).start()


def description(base):
    return """<?xml version="1.0"?>
<root xmlns="urn:schemas-upnp-org:device-1-0"><specVersion><major>1</major><minor>0</minor></specVersion>
<device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>
<friendlyName>Sala TV</friendlyName><manufacturer>StubVision</manufacturer><modelName>SV-1</modelName>
<UDN>%s</UDN><serviceList><service><serviceType>%s</serviceType>
<serviceId>urn:upnp-org:serviceId:AVTransport</serviceId><SCPDURL>%s/avt.xml</SCPDURL>
<controlURL>%s/upnp/control/AVTransport</controlURL><eventSubURL>%s/upnp/event/AVTransport</eventSubURL>
</service></serviceList></device></root>""" % (UDN, AVT, base, base, base)


def soap_reply(req, action, fault=None):
    env = '<?xml version="1.0"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"><s:Body>%s</s:Body></s:Envelope>'
    if fault:
        body = ('<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>'
                '<UPnPError xmlns="urn:schemas-upnp-org:control-1-0"><errorCode>%d</errorCode>'
                '<errorDescription>%s</errorDescription></UPnPError></detail></s:Fault>' % fault)
        return req.send(500, env % body, 'text/xml; charset="utf-8"')
    req.send(200, env % ('<u:%sResponse xmlns:u="%s"/>' % (action, AVT)), 'text/xml; charset="utf-8"')


def arg(body, name):
    m = re.search(r"<%s>(.*?)</%s>" % (name, name), body, re.S)
    return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", '"') \
        .replace("&apos;", "'").replace("&amp;", "&") if m else None


def handle(req):
    base = "/" + HOST
    with lock:
        if req.method == "GET" and req.path == "/description.xml":
            host = req.headers.get("Host", "127.0.0.1")
            return req.send(200, description(base), 'text/xml; charset="utf-8"',
                            {"Application-URL": "http://%s%s/apps/" % (host, base)})
        if req.method == "GET" and req.path == "/commands":
            return req.send(200, json.dumps(commands))
        if req.method == "POST" and req.path == "/upnp/control/AVTransport":
            action = (req.headers.get("SOAPACTION") or "").strip('"').rpartition("#")[2]
            body = req.body.decode("utf-8", "replace")
            cmd = {"action": action}
            if action == "SetAVTransportURI":
                cmd["uri"] = arg(body, "CurrentURI")
                if "refuse" in (cmd["uri"] or ""):
                    return soap_reply(req, action, (714, "Illegal MIME-type"))
                transport.update(uri=cmd["uri"], state="STOPPED")
            elif action == "Play":
                if not transport["uri"]:
                    return soap_reply(req, action, (701, "Transition not available"))
                transport["state"] = "PLAYING"
            elif action == "Pause":
                transport["state"] = "PAUSED_PLAYBACK"
            elif action == "Seek":
                cmd["target"] = arg(body, "Target")
            elif action == "Stop":
                transport["state"] = "STOPPED"
            else:
                return soap_reply(req, action, (401, "Invalid Action"))
            commands.append(cmd)
            return soap_reply(req, action)
        m = re.match(r"^/apps/([^/]+)(/run)?$", req.path)
        if m and req.method == "POST" and not m.group(2):
            commands.append({"action": "DIAL", "app": m.group(1), "body": req.body.decode("utf-8", "replace")})
            return req.send(201, "", "text/plain", {"Location": "http://%s%s/apps/%s/run" % (
                req.headers.get("Host", "127.0.0.1"), base, m.group(1))})
        if m and req.method == "DELETE" and m.group(2):
            commands.append({"action": "DIAL-stop", "app": m.group(1)})
            return req.send(200, "", "text/plain")
    req.send(404, '{"error": "no such TV resource %s"}' % req.path)
