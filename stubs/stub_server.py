#!/usr/bin/env python3
"""Stub API server: a small working stand-in for the referral API that the SDK calls.

Not the real service. It serves brand.json's settings and keeps users, invites, conversions,
link clicks and synced contacts in memory; every answer is computed from the request and that
state. It listens on 127.0.0.1:443 with a self-signed certificate made at start in DIR
(default target/stub): cert.pem, key.pem and truststore.p12 (password "changeit") for the JVM.
It exits when its standard input closes, so it ends with whatever started it.
Usage: python3 stubs/stub_server.py [DIR]
"""
import json, os, ssl, subprocess, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
HOSTS = ["www.ref-r.com", "www.api-host.example", "api.campaign-service.example", "api.referrals.example", "localhost"]
BRAND = json.load(open(os.path.join(HERE, "brand.json")))
CAMPAIGNS = {c["campaignID"]: c for c in BRAND["campaigns"]}

lock = threading.Lock()
users = []           # {userID, email, mobile, fname, referral_code}
invites = {}         # (userID, campaignID) -> {source: count}
conversions = []     # {event, orderID, android_id, referrer, campaignID, purchaseValue}
clicks = {}          # client address -> {ir_ref, ir_code}
contacts = {}        # userID -> contacts list


def present(value):
    return value not in (None, "", "null")


def user_by(key, value):
    return next((u for u in users if present(value) and str(u[key]) == str(value)), None)


def stats_html(user, cid):
    sent = sum(invites.get((user["userID"], cid), {}).values())
    done = sum(1 for c in conversions if c["referrer"] == user["userID"] and c["campaignID"] == cid)
    return "<p>Invites sent: %d</p><p>Conversions: %d</p>" % (sent, done)


def user_answer(user):
    stats = {}
    for cid in CAMPAIGNS:
        link = "https://www.ref-r.com/r?" + urlencode({"ir_ref": user["userID"], "ir_code": user["referral_code"]})
        stats[str(cid)] = {"referral_link": link, "unique_code": "%s-%d" % (user["referral_code"], cid),
                           "referral_stats": stats_html(user, cid)}
    return dict(user, Authentication="success", userStats2=stats)


def user_details(q, client):
    cid = int(q.get("campaignID") or BRAND["default_campaign"])
    by_mobile = CAMPAIGNS.get(cid, {}).get("login_type") == 2
    key = "mobile" if by_mobile else "email"
    if not present(q.get(key)):
        key = "email" if present(q.get("email")) else "mobile"
    if not present(q.get(key)):
        return {"Authentication": "fail", "userID": 0, "Error": "email or mobile required"}
    user = user_by(key, q[key])
    if user is None:
        uid = len(users) + 1
        seed = "".join(ch for ch in (q.get("fname") or q[key]) if ch.isalnum())[:3].upper() or "USR"
        user = {"userID": uid, "email": "", "mobile": "", "fname": "", "referral_code": "%s%d" % (seed, uid)}
        users.append(user)
    for field in ("email", "mobile", "fname"):
        if present(q.get(field)):
            user[field] = q[field]
    return user_answer(user)


def tracking(q, client):
    referrer = user_by("userID", q.get("referrer")) or user_by("referral_code", q.get("referCode"))
    cid = BRAND["default_campaign"]
    if referrer is None and present(q.get("unique_code")):
        for u in users:
            for c in CAMPAIGNS:
                if q["unique_code"] == "%s-%d" % (u["referral_code"], c):
                    referrer, cid = u, c
    event, order = q.get("event", ""), q.get("orderID", "")
    detail = {"conversion": "fail", "event": event}
    me = user_by("email", q.get("email")) or user_by("mobile", q.get("mobile"))
    if referrer is None:
        detail["Error"] = "Referrer not found"
    elif me is not None and me["userID"] == referrer["userID"]:
        detail["Error"] = "Self referral"
    elif any(c["event"] == event and (c["android_id"] == q.get("android_id") if event == "install"
                                      else c["orderID"] == order) for c in conversions):
        detail["Error"] = "Already tracked"
    else:
        conversions.append({"event": event, "orderID": order, "android_id": q.get("android_id"),
                            "referrer": referrer["userID"], "campaignID": cid,
                            "purchaseValue": q.get("purchaseValue", "0")})
        detail.update(conversion="success", referrer=referrer["fname"], orderID=order)
    return {"Authentication": "success", "conversion_details": detail}


def tracking_ios(q, client):
    click = clicks.pop(client, None)
    return {"Authentication": "success", "ir_ref": click["ir_ref"] if click else None}


def thankyou_msg(q, client):
    user = user_by("userID", q.get("referrer"))
    if user is None:
        return {"Authentication": "fail", "Error": "Referrer not found"}
    return {"Authentication": "success",
            "message": "<p>Welcome! You joined through %s's invite.</p>" % (user["fname"] or "a friend")}


def update_points(q, client):
    user, cid, source = user_by("userID", q.get("userID")), int(q.get("campaignID") or 0), q.get("source")
    if user is None or cid not in CAMPAIGNS or not present(source):
        return {"Authentication": "fail", "Error": "Unknown user, campaign or source"}
    counts = invites.setdefault((user["userID"], cid), {})
    counts[source] = counts.get(source, 0) + 1
    return {"Authentication": "success", "invites": sum(counts.values()), "referral_stats": stats_html(user, cid),
            "message": "Thanks for inviting your friends via %s!" % source}


def contact_sync(q, client):
    user = user_by("userID", q.get("userID"))
    if user is None:
        return {"Authentication": "fail", "Error": "Unknown user"}
    stored = json.loads(q.get("contacts") or "{}").get("contacts", [])
    contacts[user["userID"]] = stored
    return {"Authentication": "success", "stored": len(stored)}


ENDPOINTS = {"settings": lambda q, c: dict(BRAND, Authentication="success"), "userDetails": user_details,
             "tracking": tracking, "tracking_ios": tracking_ios, "thankyouMsg": thankyou_msg,
             "updatePoints": update_points, "contactSync": contact_sync}


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body, kind="application/json"):
        data = body.encode()
        self.send_response(status)
        self.send_header("Content-Type", kind + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_query(self, q):
        path = urlparse(self.path).path
        client = self.client_address[0]
        with lock:
            if path == "/r":
                clicks[client] = {"ir_ref": q.get("ir_ref"), "ir_code": q.get("ir_code")}
                return self.answer(200, "<p>Get the app to accept this invite.</p>", "text/html")
            if path == "/stub/state":
                return self.answer(200, json.dumps({"users": users, "conversions": conversions, "contacts": contacts,
                                                    "invites": {"%d/%d" % k: v for k, v in invites.items()}}))
            name = path.rsplit("/", 1)[-1]
            if not path.startswith("/campaign/mobile_app/") or name not in ENDPOINTS:
                return self.answer(404, json.dumps({"Authentication": "fail", "Error": "Not found"}))
            if q.get("bid") != str(BRAND["bid"]) or q.get("bid_e") != BRAND["bid_e"]:
                return self.answer(200, json.dumps({"Authentication": "fail"}))
            self.answer(200, json.dumps(ENDPOINTS[name](q, client)))

    def do_GET(self):
        self.handle_query({k: v[0] for k, v in parse_qs(urlparse(self.path).query, keep_blank_values=True).items()})

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()
        self.handle_query({k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()})

    def log_message(self, fmt, *args):
        sys.stderr.write("stub: " + (fmt % args) + "\n")


def make_certificate(folder):
    os.makedirs(folder, exist_ok=True)
    cert, key, trust = (os.path.join(folder, n) for n in ("cert.pem", "key.pem", "truststore.p12"))
    if not all(os.path.exists(p) for p in (cert, key, trust)):
        for p in (cert, key, trust):
            if os.path.exists(p):
                os.remove(p)
        san = "subjectAltName=" + ",".join("DNS:" + h for h in HOSTS) + ",IP:127.0.0.1"
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30", "-subj",
                        "/CN=stub API server", "-addext", san, "-keyout", key, "-out", cert],
                       check=True, capture_output=True)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stub", "-file", cert, "-keystore", trust,
                        "-storetype", "PKCS12", "-storepass", "changeit"], check=True, capture_output=True)
    return cert, key


def main():
    cert, key = make_certificate(os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else "target/stub"))
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    threading.Thread(target=server.serve_forever, daemon=True).start()
    print("stub API server on https://127.0.0.1:443", flush=True)
    sys.stdin.read()  # ends when the starter closes the pipe or exits


if __name__ == "__main__":
    main()
