#!/usr/bin/env python3
"""A stand-in for the library's remote API, which can't be had here. It serves the one endpoint
that the library calls, POST /event: it checks the Basic authorization against the key and secret
it is given, keeps each event, prints it as one line of JSON on standard output and answers JSON;
a wrong authorization, or a body that is not an event, gets {"error": "..."} with a 4xx status.

Run it with: python3 stubs/api_stub.py --port 8089 --key KEY --secret SECRET
"""
import argparse
import base64
import json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the remote API's POST /event.")
    parser.add_argument("--port", type=int, required=True)
    parser.add_argument("--key", required=True, help="the accepted application key")
    parser.add_argument("--secret", required=True, help="the accepted application secret")
    args = parser.parse_args()
    authorization = "Basic " + base64.b64encode(f"{args.key}:{args.secret}".encode()).decode()
    events = []

    class Handler(BaseHTTPRequestHandler):
        def answer(self, status, body):
            data = json.dumps(body).encode()
            self.send_response(status)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_POST(self):
            body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
            if self.path != "/event":
                return self.answer(404, {"error": "no such endpoint"})
            if self.headers.get("Authorization") != authorization:
                return self.answer(403, {"error": "invalid application key or secret"})
            try:
                event = json.loads(body)
            except ValueError:
                event = None
            if not isinstance(event, dict) or not isinstance(event.get("type"), str):
                return self.answer(400, {"error": "body is not an event"})
            events.append(event)
            print(json.dumps(event), flush=True)
            self.answer(201, {"event": {"id": len(events)}})

        def log_message(self, format, *args):
            pass  # standard output carries the events alone

    server = ThreadingHTTPServer(("localhost", args.port), Handler)
    print(f"listening on port {server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
