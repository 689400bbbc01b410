#!/usr/bin/env python3
"""Plain stand-in for the app's API server, for runs on this machine.

It takes the unsupported-scan request (a multipart POST to /scan/unsupported), records what it got
and answers AuthResult JSON with a new scan id; it takes the analytics uploads (POST /analytics) and
records them too. Each request is written as one JSON line to the record file.
"""
import argparse
import email.parser
import email.policy
import json
import urllib.parse
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Handler(BaseHTTPRequestHandler):
    record_file = None

    def record(self, entry):
        with open(self.record_file, 'a', encoding='utf-8') as out:
            out.write(json.dumps(entry) + '\n')

    def answer(self, status, body, content_type='application/json'):
        data = json.dumps(body).encode() if content_type == 'application/json' else body.encode()
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        headers = {k.lower(): v for k, v in self.headers.items()}
        if self.path == '/scan/unsupported':
            message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
                b'Content-Type: ' + self.headers['Content-Type'].encode() + b'\r\n\r\n' + body)
            parts = {p.get_param('name', header='content-disposition'): p.get_content()
                     for p in message.iter_parts()}
            scan_id = str(uuid.uuid4())
            self.record({'path': self.path, 'headers': headers, 'parts': parts, 'uuid': scan_id})
            self.answer(200, {'uuid': scan_id})
        elif self.path.startswith('/analytics'):
            form = urllib.parse.parse_qs(body.decode())
            self.record({'path': self.path, 'events': json.loads(form.get('e', ['[]'])[0])})
            self.answer(200, 'success', 'text/plain')
        else:
            self.answer(404, {'code': 'not_found'})


def main():
    parser = argparse.ArgumentParser(description=__doc__)
    parser.add_argument('--port', type=int, default=8089)
    parser.add_argument('--record', default='api-requests.jsonl')
    args = parser.parse_args()
    Handler.record_file = args.record
    ThreadingHTTPServer(('127.0.0.1', args.port), Handler).serve_forever()


if __name__ == '__main__':
    main()
