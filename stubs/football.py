"""Stand-in for the football schedule feed (the panel config's games_api_url, e.g. retornojogos.json).

GET <path from data/football.json> answers a JSON array of today's matches, built when it is asked: each data
entry starts at "now + minutes_from_now" (rounded down to 5 minutes, Brasília time); its date, time, status and
score follow from how long ago it started. Keys, as FootballRepository's MatchDto names them:
competicao, imgCompeticaoUrl, dataJogo (dd/MM/yyyy), horario (HH:mm), time1, time2, imgTime1Url, imgTime2Url,
placarTime1, placarTime2, status ("A INICIAR", "23'", "INTERVALO", "ENCERRADO"), canais [{nome, imgUrl}].
"""
import time
from datetime import datetime, timedelta, timezone

from common import Handler, load

ZONE = timezone(timedelta(hours=-3))


class Football:
    def __init__(self, data=None):
        self.data = data or load("football.json")
        self.path = self.data["path"]

    def matches(self, now=None):
        now = int(now or time.time())
        result = []
        for m in self.data["matches"]:
            start = now + m["minutes_from_now"] * 60
            start -= start % 300
            elapsed = (now - start) // 60
            if elapsed < 0:
                status, minute = "A INICIAR", 0
            elif elapsed < 45:
                status, minute = f"{elapsed + 1}'", elapsed + 1
            elif elapsed < 60:
                status, minute = "INTERVALO", 45
            elif elapsed < 110:
                minute = min(90, elapsed - 14)
                status = f"{minute}'"
            else:
                status, minute = "ENCERRADO", 90
            scores = ["", ""] if elapsed < 0 else [str(goals * minute // 90) for goals in m["score"]]
            day = datetime.fromtimestamp(start, ZONE)
            result.append({
                "competicao": m["competition"], "imgCompeticaoUrl": "",
                "dataJogo": day.strftime("%d/%m/%Y"), "horario": day.strftime("%H:%M"),
                "time1": m["team1"], "time2": m["team2"], "imgTime1Url": "", "imgTime2Url": "",
                "placarTime1": scores[0], "placarTime2": scores[1], "status": status,
                "canais": [{"nome": name, "imgUrl": ""} for name in m["channels"]],
            })
        return result


class FootballHandler(Handler):
    def do_GET(self):
        app = self.server.app
        if self.path_only != app.path:
            return self.send_json(404, {"message": "Not found"})
        self.send_json(200, app.matches())
