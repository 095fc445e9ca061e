#!/usr/bin/env python3
"""Stand-in for the auth server (a sign-in service) and the app's backend, for local runs.

Plain stand-in, Python 3 standard library only, state in memory. It answers what the app calls:
  POST /auth/v1/token?grant_type=id_token       Google ID token exchange (nonce checked)
  POST /auth/v1/token?grant_type=refresh_token  a new token pair; the old pair is dropped
  POST /auth/v1/logout                          drops the Bearer token
  GET  /v1/remote-config?platform=android       versions and store URL from the flags
  GET  /v1/dashboard/subscription               unpaid: the subscription is a purchase check
  POST /v1/device/receipts                      403: uploads are not allowed while unpaid
  GET  /v1/device/payment-statuses              [] (nothing was uploaded, so nothing matched)
Usage: python3 stubs/server.py --port 8787 [--expires-in 3600] [--latest-version 1.0.0]
       [--minimum-version 1.0.0] [--store-url URL]
"""
import argparse
import base64
import hashlib
import json
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

LOCK = threading.Lock()
ACCESS = {}   # access token -> (user, expires at)
REFRESH = {}  # refresh token -> (user, access token)


def jwt_payload(token):
    parts = token.split('.')
    if len(parts) < 2:
        raise ValueError('not a JWT')
    middle = parts[1] + '=' * (-len(parts[1]) % 4)
    return json.loads(base64.urlsafe_b64decode(middle))


def new_session(user, expires_in):
    access, refresh = secrets.token_urlsafe(24), secrets.token_urlsafe(24)
    ACCESS[access] = (user, time.time() + expires_in)
    REFRESH[refresh] = (user, access)
    return {'access_token': access, 'refresh_token': refresh, 'token_type': 'bearer',
            'expires_in': expires_in, 'user': user}


class Handler(BaseHTTPRequestHandler):
    options = None

    def send_json(self, status, body=None):
        data = b'' if body is None else json.dumps(body).encode()
        self.send_response(status)
        if body is not None:
            self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def read_json(self):
        length = int(self.headers.get('Content-Length') or 0)
        try:
            return json.loads(self.rfile.read(length) or b'{}')
        except ValueError:
            return None

    def bearer(self):
        value = self.headers.get('Authorization', '')
        return value[7:] if value.startswith('Bearer ') else None

    def signed_in(self):
        """The user of a known, unexpired Bearer token; None after a 401 has been sent."""
        with LOCK:
            entry = ACCESS.get(self.bearer())
        if entry is None or entry[1] <= time.time():
            self.send_json(401, {'error': 'invalid or expired token'})
            return None
        return entry[0]

    def do_POST(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        if url.path == '/auth/v1/token':
            body = self.read_json()
            if not isinstance(body, dict):
                return self.send_json(400, {'error': 'invalid json'})
            grant = query.get('grant_type', [''])[0]
            if grant == 'id_token':
                return self.id_token(body)
            if grant == 'refresh_token':
                with LOCK:
                    entry = REFRESH.pop(str(body.get('refresh_token')), None)
                    if entry is None:
                        return self.send_json(400, {'error': 'invalid refresh token'})
                    ACCESS.pop(entry[1], None)
                    session = new_session(entry[0], self.options.expires_in)
                return self.send_json(200, session)
            return self.send_json(400, {'error': 'unsupported grant_type'})
        if url.path == '/auth/v1/logout':
            token = self.bearer()
            with LOCK:
                ACCESS.pop(token, None)
                for refresh in [r for r, (_, access) in REFRESH.items() if access == token]:
                    del REFRESH[refresh]
            return self.send_json(204)
        if url.path == '/v1/device/receipts':
            self.read_json()
            if self.signed_in() is None:
                return None
            return self.send_json(403, {'error': 'subscription inactive'})
        return self.send_json(404, {'error': 'not found'})

    def id_token(self, body):
        try:
            claims = jwt_payload(str(body.get('id_token', '')))
        except (ValueError, UnicodeDecodeError):
            return self.send_json(400, {'error': 'invalid id_token'})
        expected = hashlib.sha256(str(body.get('nonce', '')).encode()).hexdigest()
        if not isinstance(claims, dict) or 'sub' not in claims or claims.get('nonce') != expected:
            return self.send_json(400, {'error': 'nonce mismatch'})
        user = {'id': str(claims['sub']), 'email': claims.get('email')}
        with LOCK:
            session = new_session(user, self.options.expires_in)
        return self.send_json(200, session)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path == '/v1/remote-config':
            return self.send_json(200, {
                'latest_version': self.options.latest_version,
                'minimum_version': self.options.minimum_version,
                'store_url': self.options.store_url,
                'platform': parse_qs(url.query).get('platform', ['android'])[0],
            })
        if url.path == '/v1/dashboard/subscription':
            if self.signed_in() is None:
                return None
            return self.send_json(200, {'active': False, 'collector_upload_allowed': False})
        if url.path == '/v1/device/payment-statuses':
            if self.signed_in() is None:
                return None
            return self.send_json(200, [])
        return self.send_json(404, {'error': 'not found'})


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument('--port', type=int, default=8787)
    parser.add_argument('--expires-in', type=int, default=3600)
    parser.add_argument('--latest-version', default='1.0.0')
    parser.add_argument('--minimum-version', default='1.0.0')
    parser.add_argument('--store-url', default='http://localhost:8787/store')
    Handler.options = parser.parse_args()
    server = ThreadingHTTPServer(('127.0.0.1', Handler.options.port), Handler)
    print(f'stand-in server on http://localhost:{Handler.options.port}/', flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
