#!/usr/bin/env python3
"""Stand-in for the servers cas-relay talks to, for trying it on one machine; not a real CAS, OAuth2 or Mingdao server.

One loopback port (default 8180) serves:
  Mingdao:  POST /v2/open/worksheet/getFilterRows  pages of the rows in teachers.json (read on every request)
  CAS:      GET /cas/login, /cas/serviceValidate, /cas/logout  (CAS 2.0 XML)
  OAuth2:   GET /oauth2.0/authorize, POST /oauth2.0/accessToken, GET /oauth2.0/profile
Sign-in asks only for a username; tickets, codes and tokens are random and used once (tokens: until restart).
Usage: python3 stubs/upstream_stub.py [port]
"""
import html
import json
import os
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlencode, urlsplit
from xml.sax.saxutils import escape

APP_KEY = 'stub-app-key'
SIGN = 'stub-sign'
WORKSHEET_ID = 'teachers'
CLIENT_ID = 'cas-relay'
CLIENT_SECRET = 'stub-client-secret'
TEACHERS_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'teachers.json')
CAS_NS = 'http://www.yale.edu/tp/cas'

tickets = {}  # ticket -> (user, service)
codes = {}    # code -> (user, client_id, redirect_uri)
tokens = {}   # access token -> user


def with_params(url, params):
    return url + ('&' if '?' in url else '?') + urlencode(params)


def cas_response(inner):
    return f'<cas:serviceResponse xmlns:cas="{CAS_NS}">{inner}</cas:serviceResponse>'


def cas_failure(code, message):
    return cas_response(f'<cas:authenticationFailure code="{code}">{escape(message)}</cas:authenticationFailure>')


def login_form(action, params):
    hidden = ''.join(f'<input type="hidden" name="{html.escape(k)}" value="{html.escape(v)}">' for k, v in params.items())
    return (f'<html><body><h1>Stand-in sign-in</h1><form method="get" action="{action}">{hidden}'
            '<label>Username <input name="username"></label> <button>Sign in</button></form></body></html>')


class Handler(BaseHTTPRequestHandler):

    def do_GET(self):
        self.route()

    def do_POST(self):
        self.route()

    def route(self):
        url = urlsplit(self.path)
        self.params = dict(parse_qsl(url.query, keep_blank_values=True))
        routes = {
            '/v2/open/worksheet/getFilterRows': self.mingdao_rows,
            '/cas/login': self.cas_login,
            '/cas/serviceValidate': self.cas_validate,
            '/cas/logout': self.cas_logout,
            '/oauth2.0/authorize': self.oauth_authorize,
            '/oauth2.0/accessToken': self.oauth_token,
            '/oauth2.0/profile': self.oauth_profile,
        }
        handler = routes.get(url.path)
        if handler is None:
            self.send(404, 'text/plain', 'not found')
        else:
            handler()

    def send(self, status, content_type, body, headers=None):
        data = body.encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', content_type + ';charset=UTF-8')
        self.send_header('Content-Length', str(len(data)))
        for name, value in (headers or {}).items():
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(data)

    def send_json(self, status, body):
        self.send(status, 'application/json', json.dumps(body, ensure_ascii=False))

    def redirect(self, location):
        self.send(302, 'text/plain', 'redirecting to ' + location, {'Location': location})

    def mingdao_rows(self):
        length = int(self.headers.get('Content-Length') or 0)
        request = json.loads(self.rfile.read(length) or b'{}')
        if (request.get('appKey'), request.get('sign'), request.get('worksheetId')) != (APP_KEY, SIGN, WORKSHEET_ID):
            self.send_json(200, {'success': False, 'error_code': 10002, 'error_msg': 'appKey, sign or worksheetId is wrong'})
            return
        with open(TEACHERS_FILE, encoding='utf-8') as handle:
            rows = json.load(handle)['rows']
        size = max(int(request.get('pageSize') or 1), 1)
        start = (max(int(request.get('pageIndex') or 1), 1) - 1) * size
        self.send_json(200, {'success': True, 'error_code': 1,
                             'data': {'rows': rows[start:start + size], 'total': len(rows)}})

    def cas_login(self):
        service = self.params.get('service')
        if not service:
            self.send(400, 'text/plain', 'service is required')
        elif not self.params.get('username'):
            self.send(200, 'text/html', login_form('/cas/login', {'service': service}))
        else:
            ticket = 'ST-' + secrets.token_urlsafe(16)
            tickets[ticket] = (self.params['username'], service)
            self.redirect(with_params(service, {'ticket': ticket}))

    def cas_validate(self):
        ticket, service = self.params.get('ticket'), self.params.get('service')
        if not ticket or not service:
            body = cas_failure('INVALID_REQUEST', 'ticket and service are required')
        else:
            user, issued_for = tickets.pop(ticket, (None, None))
            if user is None or issued_for != service:
                body = cas_failure('INVALID_TICKET', f'Ticket {ticket} not recognized for this service')
            else:
                body = cas_response(f'<cas:authenticationSuccess><cas:user>{escape(user)}</cas:user>'
                                    f'<cas:attributes><cas:cn>{escape(user)}</cas:cn></cas:attributes>'
                                    '</cas:authenticationSuccess>')
        self.send(200, 'application/xml', body)

    def cas_logout(self):
        if self.params.get('service'):
            self.redirect(self.params['service'])
        else:
            self.send(200, 'text/plain', 'signed out')

    def oauth_authorize(self):
        redirect_uri = self.params.get('redirect_uri')
        if self.params.get('client_id') != CLIENT_ID or not redirect_uri or self.params.get('response_type') != 'code':
            self.send_json(400, {'error': 'invalid_request'})
        elif not self.params.get('username'):
            self.send(200, 'text/html', login_form('/oauth2.0/authorize',
                                                   {k: v for k, v in self.params.items() if k != 'username'}))
        else:
            code = 'OC-' + secrets.token_urlsafe(16)
            codes[code] = (self.params['username'], CLIENT_ID, redirect_uri)
            answer = {'code': code}
            if self.params.get('state'):
                answer['state'] = self.params['state']
            self.redirect(with_params(redirect_uri, answer))

    def oauth_token(self):
        if self.params.get('client_id') != CLIENT_ID or self.params.get('client_secret') != CLIENT_SECRET:
            self.send_json(401, {'error': 'invalid_client'})
            return
        user, client_id, redirect_uri = codes.pop(self.params.get('code'), (None, None, None))
        if user is None or redirect_uri != self.params.get('redirect_uri'):
            self.send_json(400, {'error': 'invalid_grant'})
            return
        token = 'AT-' + secrets.token_urlsafe(16)
        tokens[token] = user
        self.send_json(200, {'access_token': token, 'token_type': 'bearer', 'expires_in': 28800,
                             'refresh_token': 'RT-' + secrets.token_urlsafe(16)})

    def oauth_profile(self):
        user = tokens.get(self.params.get('access_token'))
        if user is None:
            self.send_json(401, {'error': 'expired_accessToken'})
        else:
            self.send_json(200, {'id': user, 'attributes': {'cn': user}})


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8180
    print(f'upstream stand-in on http://localhost:{port}', flush=True)
    ThreadingHTTPServer(('localhost', port), Handler).serve_forever()
