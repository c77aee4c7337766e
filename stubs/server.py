#!/usr/bin/env python3
"""Stand-in for the dispatch server (https://server.example/api/...) and the update site
(https://app2.updates.example/...), both on one HTTPS port of this machine.

The server keeps its state in memory, loaded from seed.json: the drivers, the day's orders (placed
inside the app's current working day, which starts at 04:00) and the messages. The update site
serves the files of a folder (bbtel28.apk only when one is put there: else 404).
Usage: server.py SEED CERT KEY WWW [PORT]"""
import datetime
import json
import os
import secrets
import ssl
import sys
import threading
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LOCK = threading.Lock()
FMT = "%Y-%m-%d %H:%M:%S"


def working_day(now):
    """The app's working day as it asks for it: from 04:00 to 04:00."""
    day = now.date() if now.hour >= 4 else now.date() - datetime.timedelta(days=1)
    start = datetime.datetime.combine(day, datetime.time(4))
    return start, start + datetime.timedelta(days=1)


def load(seed_path):
    seed = json.load(open(seed_path, encoding="utf-8"))
    now = datetime.datetime.now().replace(microsecond=0)
    start, end = working_day(now)
    anchor = min(now, end - datetime.timedelta(seconds=1))
    for order in seed["orders"]:
        minutes = order.pop("minutes_ago")
        # inside the working day even just after it begins, older orders still first
        placed = max(anchor - datetime.timedelta(minutes=minutes), start + datetime.timedelta(seconds=120 - minutes))
        order["order_start"] = placed.strftime(FMT)
    for message in seed["messages"]:
        message["date"] = (now.date() - datetime.timedelta(days=message.pop("days_ago"))).strftime("%d.%m.%Y")
    seed["tokens"] = {}
    seed["positions"] = []
    return seed


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def reply(self, code, body):
        """Text as text/plain, bytes as a file, anything else as JSON."""
        if isinstance(body, bytes):
            data, kind = body, "application/octet-stream"
        elif isinstance(body, str):
            data, kind = body.encode("utf-8"), "text/plain; charset=utf-8"
        else:
            data, kind = json.dumps(body, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8"
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        host = (self.headers.get("Host") or "").split(":")[0]
        name = os.path.basename(urllib.parse.urlparse(self.path).path)
        path = os.path.join(self.server.www, name)
        if host != "app2.updates.example" or not name or not os.path.isfile(path):
            return self.reply(404, "Not found")
        with open(path, "rb") as f:
            self.reply(200, f.read())

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
        route = urllib.parse.urlparse(self.path).path.rstrip("/")
        if "json" in (self.headers.get("Content-Type") or ""):
            params = json.loads(body or "{}")
        else:
            params = {k: v[0] for k, v in urllib.parse.parse_qs(body, keep_blank_values=True).items()}
        with LOCK:
            code, answer = self.server.api(route, params)
        self.reply(code, answer)

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.address_string(), fmt % args))


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def __init__(self, address, seed, www):
        super().__init__(address, Handler)
        self.state, self.www = seed, www

    def driver(self, phone, token):
        for d in self.state["drivers"]:
            if d["phone"] == phone and token and self.state["tokens"].get(phone) == token:
                return d
        return None

    def orders_of(self, driver):
        return [o for o in self.state["orders"] if o["driver_id"] == driver["id"]]

    def order_row(self, order):
        row = {k: v for k, v in order.items() if k not in ("food_products", "driver_id", "finished")}
        row["payment_method_name"] = self.state["payment_methods"][str(order["payment_method_id"])]
        return row

    def api(self, route, p):
        if route == "/api/login":
            for d in self.state["drivers"]:
                if d["phone"] == p.get("driver_phone") and d["password"] == p.get("driver_password"):
                    token = secrets.token_hex(16)
                    self.state["tokens"][d["phone"]] = token
                    return 200, {"id": d["id"], "car_id": d["car_id"], "car_no": d["car_no"],
                                 "driver_first_name": d["first_name"], "driver_last_name": d["last_name"],
                                 "driver_token": token}
            return 200, "Telefon sau parola gresite"
        if route == "/api":
            driver = self.driver(p.get("username"), p.get("param2"))
            if driver is None or p.get("request") != "mesaje" or p.get("param1") != str(driver["id"]):
                return 403, "Cerere refuzata"
            return 200, self.conversation(driver)
        driver = self.driver(p.get("driver_phone"), p.get("driver_token"))
        if driver is None:
            return 401, {"error": "neautorizat"}
        if route == "/api/logout":
            del self.state["tokens"][driver["phone"]]
            return 200, "OK"
        if route == "/api/search":
            date_from = p["dateFrom"][:10] + " " + p["dateFrom"][11:19]
            date_to = p["dateTo"][:10] + " " + p["dateTo"][11:19]
            found = [o for o in self.orders_of(driver)
                     if o["finished"] in p["finished"] and date_from <= o["order_start"] < date_to]
            found.sort(key=lambda o: o["order_start"])
            rows = [self.order_row(o) for o in found]
            if rows:
                rows[0].update(self.totals(driver, date_from, date_to))
            return 200, {"data": rows}
        if route == "/api/showOrder":
            for o in self.orders_of(driver):
                if o["order_id"] == p.get("order_id"):
                    row = self.order_row(o)
                    row["food_products"] = o["food_products"]
                    return 200, row
            return 404, {"error": "comanda inexistenta"}
        if route == "/api/changeStatusOrder":
            for o in self.orders_of(driver):
                if o["order_id"] == p.get("order_id") and o["finished"] != 2:
                    o["order_status"] = p["order_status"]
                    if p["order_status"] == 5:
                        o["finished"], o["reason_nondelivery"] = 2, ""
                        if "payment" in p:
                            o["payment_method_id"] = int(next(k for k, v in self.state["payment_methods"].items()
                                                              if v == p["payment"]))
                    elif p["order_status"] == 7:
                        o["reason_nondelivery"] = p.get("reason_nondelivery", "")
                    return 200, {"status": "ok"}
            return 404, {"error": "comanda inexistenta"}
        if route == "/api/saveDriverMessage":
            messages = self.state["messages"]
            messages.append({"driver_id": driver["id"], "id": max(m["id"] for m in messages) + 1, "type": 3,
                             "text": p["message"], "time": datetime.datetime.now().strftime("%H:%M"),
                             "date": datetime.date.today().strftime("%d.%m.%Y")})
            return 200, {"status": "ok"}
        if route == "/api/saveDriverPosition":
            self.state["positions"].append(dict(p, driver_id=driver["id"]))
            return 200, {"status": "ok"}
        return 404, {"error": "ruta necunoscuta"}

    def totals(self, driver, date_from, date_to):
        """The day's amounts of the driver's delivered orders, as the history tab reads them."""
        sums = {"cash": 0.0, "card": 0.0, "online": 0.0}
        for o in self.orders_of(driver):
            if o["finished"] == 2 and not o["reason_nondelivery"] and date_from <= o["order_start"] < date_to:
                sums[self.state["payment_methods"][str(o["payment_method_id"])]] += o["order_total"] - o["order_partial"]
        return {"amount_driver_cash_collected": sums["cash"], "amount_driver_card_collected": sums["card"],
                "amount_driver_online_collected": sums["online"],
                "amount_dispatcher_cash_collected": driver["cash_predat"]}

    def conversation(self, driver):
        """Days "a" newest first, each with its messages "b" newest first: c time, d text, e type, f id."""
        days = {}
        for m in sorted((m for m in self.state["messages"] if m["driver_id"] == driver["id"]), key=lambda m: -m["id"]):
            days.setdefault(m["date"], []).append({"c": m["time"], "d": m["text"], "e": str(m["type"]),
                                                   "f": str(m["id"])})
        order = sorted(days, key=lambda d: datetime.datetime.strptime(d, "%d.%m.%Y"), reverse=True)
        return [{"a": d, "b": days[d]} for d in order]


def main():
    seed, cert, key, www = sys.argv[1:5]
    port = int(sys.argv[5]) if len(sys.argv) > 5 else 443
    server = Server(("127.0.0.1", port), load(seed), www)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
