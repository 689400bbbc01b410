#!/usr/bin/env python3
"""Small working replacement for the IP location service the survey screen asks, for runs on this
machine.

GET /api/json answers, as FreeIPApiBean JSON, where the caller's address is, looked up in the
range table shipped beside this file (ip_ranges.csv: one network a row, the most specific match
wins); GET /api/json/ADDRESS looks up ADDRESS instead. An address the table does not hold gets 404.
"""
import argparse
import csv
import ipaddress
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

TABLE = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'ip_ranges.csv')


def load_ranges(path=TABLE):
    with open(path, encoding='utf-8') as table:
        rows = [line for line in table if not line.startswith('#')]
    names = ['network', 'countryName', 'countryCode', 'latitude', 'longitude', 'cityName',
             'regionName', 'timeZone', 'continent', 'continentCode', 'currencyCode',
             'currencyName', 'language', 'tld']
    return [(ipaddress.ip_network(row['network']), row) for row in csv.DictReader(rows, names)]


def locate(ranges, address):
    ip = ipaddress.ip_address(address)
    found = [(net, row) for net, row in ranges if net.version == ip.version and ip in net]
    if not found:
        return None
    net, row = max(found, key=lambda item: item[0].prefixlen)
    return {
        'ipVersion': ip.version, 'ipAddress': str(ip),
        'latitude': float(row['latitude']), 'longitude': float(row['longitude']),
        'countryName': row['countryName'], 'countryCode': row['countryCode'],
        'timeZone': row['timeZone'], 'zipCode': '', 'cityName': row['cityName'],
        'regionName': row['regionName'], 'continent': row['continent'],
        'continentCode': row['continentCode'], 'isProxy': False,
        'currency': {'code': row['currencyCode'], 'name': row['currencyName']},
        'language': row['language'], 'timeZones': [row['timeZone']], 'tlds': [row['tld']],
    }


class Handler(BaseHTTPRequestHandler):
    ranges = []

    def do_GET(self):
        parts = self.path.split('?')[0].strip('/').split('/')
        if parts[:2] != ['api', 'json'] or len(parts) > 3:
            return self.answer(404, {'error': 'not found'})
        address = parts[2] if len(parts) == 3 else self.client_address[0]
        try:
            body = locate(self.ranges, address)
        except ValueError:
            return self.answer(400, {'error': 'not an IP address: ' + address})
        if body is None:
            return self.answer(404, {'error': 'no location for ' + address})
        self.answer(200, body)

    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    parser = argparse.ArgumentParser(description=__doc__)
    parser.add_argument('--port', type=int, default=8090)
    args = parser.parse_args()
    Handler.ranges = load_ranges()
    ThreadingHTTPServer(('127.0.0.1', args.port), Handler).serve_forever()


if __name__ == '__main__':
    main()
