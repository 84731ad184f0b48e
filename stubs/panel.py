"""Stand-in for the device panel (device management and sign-in service): GET /api/config.php, POST /api/client.php.

Data: data/panel.json (branding, support, servers, customization, welcome messages, parental PIN, access codes).
- config.php: {"ok", "panel_url", "app_blocked", "app_block_message", "dns": [{id, name, url}] (urls at the Xtream
  stand-in), "branding", "support", "games_api_url" (the football stand-in), "global_message", "customization",
  "maintenance", "trials": [], "payments": {"enabled": false}}.
- client.php takes a JSON object of strings {"action": A, "device_id": ..., metadata..., values...} and keeps one
  state per device_id. Actions: register, pair, state, login, trial, delivered_batch, read, delivered, inbox,
  report, parental_change, parental_unlock, sync. Replies {"ok": true, ...}, or {"ok": false, "message"} with an
  HTTP error (401 for a device that never registered). It issues no credentials: every token is "". It offers no
  trial ("trial" is refused, "available_trials" is empty) and payments are off.
- state: {"ok", "device_id", "blocked", "access_state", "message", "profiles": [{id, username, password, dns,
  server_id, server_name, enabled, revision}], "profile_revision", "messages": [unread {id, title, body,
  delivery_type, status (pending|delivered), access_id, is_welcome, report_status, created_at}], "available_trials",
  "trials", "branding", "support", "customization", "maintenance", "payments", "payment", "synced_at"}.
Test calls (POST, JSON body): /_test/reset; /_test/device {"device_id", ...keys set in that device's state, e.g.
blocked, access_state, message, maintenance, fixed_ticker}; /_test/message {"device_id", title, body, delivery_type,
...} adds a pending message; /_test/config {...keys set in config.php, e.g. app_blocked, global_message}.
"""
import copy
import re
import threading
import time

from common import Handler, load


class Refused(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


class Panel:
    def __init__(self, base_url, xtream_url, games_url, data=None):
        self.data = data or load("panel.json")
        self.base_url, self.xtream_url, self.games_url = base_url, xtream_url.rstrip("/"), games_url
        self.lock = threading.Lock()
        self.reset()

    def reset(self):
        with self.lock:
            self.devices, self.config_set, self.counter = {}, {}, 0

    def next_id(self, prefix):
        self.counter += 1
        return f"{prefix}{self.counter}"

    def dns_url(self, server):
        return "/".join(filter(None, [self.xtream_url, server.get("path", "").strip("/")]))

    def config(self):
        value = {
            "ok": True, "panel_url": self.base_url, "app_blocked": False, "app_block_message": "",
            "dns": [{"id": s["id"], "name": s["name"], "url": self.dns_url(s)} for s in self.data["servers"]],
            "branding": self.data["branding"], "support": self.data["support"], "games_api_url": self.games_url,
            "global_message": self.data["global_message"], "customization": self.data["customization"],
            "maintenance": {"enabled": False}, "trials": [], "payments": {"enabled": False, "show_subscription": False},
        }
        value.update(copy.deepcopy(self.config_set))
        return value

    # ---- device state ----
    def message(self, values):
        return {"id": self.next_id("m"), "title": values.get("title", ""), "body": values.get("body", ""),
                "delivery_type": values.get("delivery_type", "bell"), "status": "pending",
                "access_id": values.get("access_id", ""), "is_welcome": bool(values.get("is_welcome", False)),
                "report_status": values.get("report_status", ""), "created_at": int(time.time()),
                **{k: v for k, v in values.items() if k in ("scroll_speed", "persistent")}}

    def new_device(self, secret):
        return {"secret": secret, "profiles": [], "profile_revision": 0, "reports": [], "synced_at": 0, "client": {},
                "parental_pin": self.data["parental_pin"],
                "messages": [self.message(m) for m in self.data["messages"]],
                "set": {"blocked": False, "access_state": "active", "message": ""}}

    def state(self, device_id, device):
        value = {
            "ok": True, "device_id": device_id, "profiles": copy.deepcopy(device["profiles"]),
            "profile_revision": str(device["profile_revision"]),
            "messages": [dict(m) for m in device["messages"] if m["status"] != "read"],
            "available_trials": [], "trials": [], "branding": self.data["branding"], "support": self.data["support"],
            "customization": self.data["customization"], "maintenance": self.config()["maintenance"],
            "payments": {"enabled": False, "show_subscription": False}, "payment": {}, "synced_at": device["synced_at"],
        }
        value.update(copy.deepcopy(device["set"]))
        return value

    def add_profile(self, device, server_id, username, password):
        server = next((s for s in self.data["servers"] if s["id"] == server_id), None)
        if server is None:
            raise Refused(404, "Servidor não encontrado no painel.")
        if not username.strip() or not password:
            raise Refused(400, "Informe usuário e senha.")
        found = next((p for p in device["profiles"] if p["server_id"] == server_id and p["username"] == username), None)
        if found is None:
            found = {"id": self.next_id("a"), "username": username, "server_id": server_id, "revision": "0"}
            device["profiles"].append(found)
        found.update({"password": password, "dns": self.dns_url(server), "server_name": server["name"],
                      "enabled": True, "revision": str(int(found["revision"]) + 1)})
        device["profile_revision"] += 1

    def find_message(self, device, message_id):
        found = next((m for m in device["messages"] if m["id"] == message_id), None)
        if found is None:
            raise Refused(404, "Mensagem não encontrada.")
        return found

    def act(self, values):
        action, device_id = values.get("action", ""), values.get("device_id", "")
        with self.lock:
            device = self.devices.get(device_id)
            if action == "register":
                secret = values.get("device_secret", "")
                if device is not None and device["secret"] != secret:
                    raise Refused(403, "Aparelho já cadastrado com outra chave.")
                device = self.devices.setdefault(device_id, device or self.new_device(secret))
            elif action == "pair":
                code = values.get("access_code", "").strip().upper()
                access = next((c for c in self.data["access_codes"] if c["code"] == code), None)
                if access is None:
                    raise Refused(404, "Código de acesso inválido.")
                device = self.devices.setdefault(device_id, device or self.new_device(values.get("device_secret", "")))
            elif device is None:
                raise Refused(401, "Aparelho não cadastrado. Atualize a conexão.")
            device["client"] = {k: values.get(k, "") for k in (
                "model", "app_version", "signed_in", "active_username", "active_access_id", "active_dns")}
            return self.run(action, values, device_id, device)

    def run(self, action, values, device_id, device):
        if action == "register":
            return {"ok": True, "token": ""}
        if action == "pair":
            code = values["access_code"].strip().upper()
            access = next(c for c in self.data["access_codes"] if c["code"] == code)
            self.add_profile(device, access["server_id"], access["username"], access["password"])
            return {"ok": True, "token": ""}
        if action == "state":
            return self.state(device_id, device)
        if action == "login":
            if device["set"].get("blocked") or device["set"].get("access_state") in ("blocked", "frozen", "archived", "revoked"):
                raise Refused(403, device["set"].get("message") or "Acesso bloqueado pelo administrador.")
            self.add_profile(device, values.get("server_id", ""), values.get("username", ""), values.get("password", ""))
            return {"ok": True}
        if action == "trial":
            raise Refused(403, "Este painel não oferece teste gratuito.")
        if action == "delivered_batch":
            ids = set(filter(None, values.get("message_ids", "").split(",")))
            changed = [m for m in device["messages"] if m["id"] in ids and m["status"] == "pending"]
            for m in changed:
                m["status"] = "delivered"
            return {"ok": True, "updated": len(changed)}
        if action in ("read", "delivered"):
            found = self.find_message(device, values.get("message_id", ""))
            if action == "read" or found["status"] == "pending":
                found["status"] = action
            return {"ok": True}
        if action == "inbox":
            return {"ok": True, "messages": [dict(m) for m in reversed(device["messages"])]}
        if action == "report":
            report = {k: values.get(k, "") for k in ("content_id", "content_type", "title", "season", "episode",
                                                     "problem", "detail")}
            if not (report["content_id"] or report["title"]).strip():
                raise Refused(400, "Informe o conteúdo do chamado.")
            report["id"] = self.next_id("R")
            device["reports"].append(report)
            return {"ok": True, "report_id": report["id"]}
        if action in ("parental_change", "parental_unlock"):
            if values.get("pin", "") != device["parental_pin"]:
                raise Refused(403, "PIN incorreto.")
            if action == "parental_change":
                if not re.fullmatch(r"\d{4}", values.get("new_pin", "")):
                    raise Refused(400, "O novo PIN deve ter 4 dígitos.")
                device["parental_pin"] = values["new_pin"]
            return {"ok": True}
        if action == "sync":
            device["synced_at"] = int(time.time())
            return {"ok": True, "synced_at": device["synced_at"]}
        raise Refused(400, f"Ação desconhecida: {action}")

    def test_call(self, name, body):
        with self.lock:
            if name == "reset":
                self.devices, self.config_set, self.counter = {}, {}, 0
                return {"ok": True}
            if name == "config":
                self.config_set.update(body)
                return {"ok": True}
            device_id = str(body.pop("device_id", ""))
            device = self.devices.setdefault(device_id, self.devices.get(device_id) or self.new_device(""))
            if name == "device":
                device["set"].update(body)
                return {"ok": True}
            if name == "message":
                message = self.message(body)
                device["messages"].append(message)
                return {"ok": True, "id": message["id"]}
        raise Refused(404, "Unknown test call")


class PanelHandler(Handler):
    def do_GET(self):
        if self.path_only == "/api/config.php":
            return self.send_json(200, self.server.app.config())
        self.send_json(404, {"ok": False, "message": "Not found"})

    def do_POST(self):
        app, path = self.server.app, self.path_only
        try:
            if path == "/api/client.php":
                return self.send_json(200, app.act(self.values()))
            if path.startswith("/_test/"):
                return self.send_json(200, app.test_call(path[len("/_test/"):], self.json_body()))
            self.send_json(404, {"ok": False, "message": "Not found"})
        except Refused as refused:
            self.send_json(refused.status, {"ok": False, "message": str(refused)})
