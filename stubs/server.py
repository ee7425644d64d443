#!/usr/bin/env python3
"""Stand-in for VANACAM's update server and licence server, on this machine only.

GET  /update.json             the update manifest: versionCode 2, pointing at the package below
GET  /vanacam-update.apk      target/update/vanacam-update.apk, made by the build with aapt
POST /license/activate        the licence server stand-in: it refuses every Ref ID
Run from the project root: python3 stubs/server.py [port]   (default 8765, as in strings.xml)
"""
import http.server, json, os, sys

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
APK = os.path.join('target', 'update', 'vanacam-update.apk')


class Handler(http.server.BaseHTTPRequestHandler):
    def send(self, code, body, kind='application/json'):
        self.send_response(code)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        if self.path == '/update.json':
            self.send(200, json.dumps({'versionCode': 2, 'versionName': '1.0.1',
                                       'downloadUrl': f'http://localhost:{PORT}/vanacam-update.apk'}).encode())
        elif self.path == '/vanacam-update.apk' and os.path.isfile(APK):
            with open(APK, 'rb') as f:
                self.send(200, f.read(), 'application/vnd.android.package-archive')
        else:
            self.send(404, b'{}')

    def do_POST(self):
        self.rfile.read(int(self.headers.get('Content-Length') or 0))
        if self.path == '/license/activate':
            self.send(403, json.dumps({'activated': False, 'message': 'Ref ID tidak terdaftar atau sudah dipakai.'}).encode())
        else:
            self.send(404, b'{}')


http.server.ThreadingHTTPServer(('localhost', PORT), Handler).serve_forever()
