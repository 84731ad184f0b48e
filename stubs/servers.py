#!/usr/bin/env python3
"""Starts the stand-ins for the app's three outside servers on 127.0.0.1: the panel (panel.py), the Xtream server
(xtream.py) and the football feed (football.py). The panel's DNS list and games URL point at the other two.

    python3 stubs/servers.py [--panel-port 8780] [--xtream-port 0] [--football-port 0] [--wait SECONDS] [--watch-stdin]

Port 0 takes a free port. The panel defaults to 8780, the app's R.string.panel_url (http://127.0.0.1:8780/); with
--wait it retries a busy panel port that long. Once listening it prints one line per server, then "ready":
    panel http://127.0.0.1:8780/
    xtream http://127.0.0.1:PORT/
    football http://127.0.0.1:PORT/jogos.json
    ready
--watch-stdin stops the servers when stdin closes (the test JVM that started them ended).
"""
import argparse
import os
import sys
import threading
import time

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))

from common import HOST, serve  # noqa: E402
from football import Football, FootballHandler  # noqa: E402
from panel import Panel, PanelHandler  # noqa: E402
from xtream import Xtream, XtreamHandler  # noqa: E402


def main():
    parser = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    parser.add_argument("--panel-port", type=int, default=8780)
    parser.add_argument("--xtream-port", type=int, default=0)
    parser.add_argument("--football-port", type=int, default=0)
    parser.add_argument("--wait", type=float, default=0, help="seconds to retry a busy panel port")
    parser.add_argument("--watch-stdin", action="store_true")
    args = parser.parse_args()

    xtream = Xtream()
    xtream_server = serve(XtreamHandler, args.xtream_port, xtream)
    xtream.port = xtream_server.server_address[1]
    football = Football()
    football_server = serve(FootballHandler, args.football_port, football)
    deadline = time.time() + args.wait
    while True:
        try:
            panel_server = serve(PanelHandler, args.panel_port, None)
            break
        except OSError:
            if time.time() >= deadline:
                raise
            time.sleep(0.5)
    urls = {
        "panel": f"http://{HOST}:{panel_server.server_address[1]}/",
        "xtream": f"http://{HOST}:{xtream.port}/",
        "football": f"http://{HOST}:{football_server.server_address[1]}{football.path}",
    }
    panel_server.app = Panel(urls["panel"], urls["xtream"], urls["football"])
    for server in (xtream_server, football_server, panel_server):
        threading.Thread(target=server.serve_forever, daemon=True).start()
    for name, url in urls.items():
        print(name, url)
    print("ready", flush=True)
    if args.watch_stdin:
        sys.stdin.read()
    else:
        threading.Event().wait()


if __name__ == "__main__":
    try:
        main()
    except KeyboardInterrupt:
        pass
