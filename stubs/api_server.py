#!/usr/bin/env python3
"""Stand-in for the radio platform's API, which can't be had here.

Serves status, configuration, titration and cover from data.json beside this file:
  python3 stubs/api_server.py [port]     (8787 by default, the port of the app's api_url)
"""
import json, os, sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")


def current_track(playlist, now):
    """The track that a looping playlist plays at the time now (seconds)."""
    position = now % sum(track["duration"] for track in playlist)
    for track in playlist:
        if position < track["duration"]:
            return track
        position -= track["duration"]


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        with open(DATA) as f:
            data = json.load(f)
        if url.path == "/status":
            date = time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime(os.path.getmtime(DATA)))
            self.answer({"status": data["status"], "date": date})
        elif url.path == "/configuration":
            self.answer(data["configuration"])
        elif url.path == "/titration" and query.get("radio") in data["playlists"]:
            track = current_track(data["playlists"][query["radio"]], time.time())
            self.answer({"results": {"title": track["title"], "artist": track["artist"], "image": track.get("image")}})
        elif url.path == "/cover" and query.get("radio") in data["playlists"]:
            key = query.get("artist", "") + " - " + query.get("title", "")
            self.answer(data["covers"].get(key, ""))
        else:
            self.send_error(404)

    def answer(self, body):
        raw = (body if isinstance(body, str) else json.dumps(body)).encode()
        self.send_response(200)
        self.send_header("Content-Type", "text/plain" if isinstance(body, str) else "application/json")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8787
    print(f"radio API stand-in on http://localhost:{port}/", flush=True)
    ThreadingHTTPServer(("localhost", port), Handler).serve_forever()
