// Stand-in for the DalviNia server, which can't be had here: the endpoints that the library's
// ApiClient calls under /api and the live updates under /faye, on one HTTPS port, with all state
// in memory. Apps, tokens, GCM project numbers and rules come from config.json beside it.
// It listens on PORT (a free port when unset), prints "listening on N" and then each request.
'use strict';
const https = require('https');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const faye = require('faye');

const config = JSON.parse(fs.readFileSync(path.join(__dirname, 'config.json'), 'utf8'));
const apps = new Map(config.apps.map((app) => [app.token, { ...app, rules: app.rules || [], events: new Set() }]));
const appUsers = new Map();
const conversations = new Map();

const bayeux = new faye.NodeAdapter({ mount: '/faye', timeout: 20 });
// A subscription needs a known app token and must be for the conversation that the ext names.
bayeux.addExtension({
  incoming(message, callback) {
    if (message.channel === '/meta/subscribe') {
      const ext = message.ext || {};
      if (!apps.has(ext.appToken) || message.subscription !== `/conversations/${ext.conversationId}`) {
        message.error = '401::Unknown app token or conversation';
      } else {
        console.log(`FAYE ${message.channel} ${message.subscription}`);
      }
    }
    callback(message);
  },
});

const newId = () => crypto.randomBytes(12).toString('hex');
const now = () => Date.now() / 1000;

function conversationOf(user, create) {
  if (!user.conversationId && create) {
    const conversation = { _id: newId(), messages: [], appUsers: [user._id], appMakers: [] };
    conversations.set(conversation._id, conversation);
    user.conversationId = conversation._id;
  }
  return conversations.get(user.conversationId);
}

function addMessage(conversation, message) {
  const stored = { _id: newId(), received: now(), ...message };
  conversation.messages.push(stored);
  bayeux.getClient().publish(`/conversations/${conversation._id}`, stored);
  return stored;
}

function setProfile(user, profile) {
  for (const key of ['givenName', 'surname', 'email', 'signedUpAt', 'properties']) {
    if (profile && profile[key] !== undefined) user.profile[key] = profile[key];
  }
}

// Each handler gets the app, the parsed body, the query and the path's id; it returns
// [status, body] or [status, body, true] to send Poll-Interval.
const routes = [
  ['POST', /^\/api\/appboot$/, (app, body) => {
    const key = `${app.token}:${body.userId || body.deviceId}`;
    if (!appUsers.has(key)) {
      const user = { _id: newId(), app, profile: { properties: {} }, triggered: new Set() };
      appUsers.set(key, user);
      appUsers.set(user._id, user);
    }
    const user = appUsers.get(key);
    if (body.pushNotificationDeviceToken !== undefined) user.pushToken = body.pushNotificationDeviceToken;
    return [200, {
      appUserId: user._id,
      appUser: user.profile,
      events: [...app.events],
      rules: app.rules.map((rule) => ({ events: rule.events })),
      hasIcon: false,
      settings: { _id: app.settingsId, gcmProjectNumber: app.gcmProjectNumber },
    }];
  }],
  ['POST', /^\/api\/conversations$/, (app, body, query) => {
    if (query.has('appUserId')) {
      const user = appUsers.get(query.get('appUserId'));
      if (!user || user.app !== app) return [404, {}];
      const conversation = conversationOf(user, false);
      return [200, conversation ? [conversation] : [], true];
    }
    const user = appUsers.get(body.appUserId);
    if (!user || user.app !== app) return [404, {}];
    return [201, conversationOf(user, true)];
  }],
  ['POST', /^\/api\/conversations\/([^/]+)\/messages$/, (app, body, query, id) => {
    const conversation = conversations.get(id);
    if (!conversation) return [404, {}];
    if (!body.text) return [400, {}];
    return [201, addMessage(conversation, { authorId: body.authorId, text: body.text })];
  }],
  ['PUT', /^\/api\/event$/, (app, body) => {
    app.events.add(body.name);
    return [200, {}];
  }],
  ['POST', /^\/api\/appusers\/([^/]+)\/event$/, (app, body, query, id) => {
    const user = appUsers.get(id);
    if (!user || user.app !== app) return [404, {}];
    setProfile(user, body.user);
    const rule = app.rules.find((r) => r.events.includes(body.name));
    if (!rule) return [200, { skterror: 7 }];
    if (user.triggered.has(body.name)) return [200, { skterror: 1 }];
    user.triggered.add(body.name);
    addMessage(conversationOf(user, true), { authorId: 'support', name: 'Support', text: rule.message, ruleId: rule.id });
    return [200, {}];
  }],
  ['PUT', /^\/api\/appusers\/([^/]+)$/, (app, body, query, id) => {
    const user = appUsers.get(id);
    if (!user || user.app !== app) return [404, {}];
    setProfile(user, body);
    const conversation = conversationOf(user, false);
    return [200, { conversationStarted: !!conversation && conversation.messages.length > 0 }, true];
  }],
];

function handle(req, res) {
  let raw = '';
  req.on('data', (chunk) => { raw += chunk; });
  req.on('end', () => {
    const url = new URL(req.url, 'https://localhost');
    console.log(`${req.method} ${req.url} ${raw}`);
    const send = (status, body, poll) => {
      const headers = { 'Content-Type': 'application/json' };
      if (poll) headers['Poll-Interval'] = String(config.pollInterval);
      res.writeHead(status, headers);
      res.end(JSON.stringify(body));
    };
    const token = req.headers['app-token'];
    if (!token || token === 'null') return send(401, {});
    const app = apps.get(token);
    if (!app) return send(404, {});
    let body = {};
    try {
      body = raw ? JSON.parse(raw) : {};
    } catch (e) {
      return send(400, {});
    }
    for (const [method, pattern, route] of routes) {
      const match = req.method === method && pattern.exec(url.pathname);
      if (match) return send(...route(app, body, url.searchParams, match[1]));
    }
    return send(404, {});
  });
}

const server = https.createServer({
  key: fs.readFileSync(path.join(__dirname, 'key.pem')),
  cert: fs.readFileSync(path.join(__dirname, 'cert.pem')),
}, handle);
bayeux.attach(server);
server.listen(Number(process.env.PORT || 0), 'localhost', () => {
  console.log(`listening on ${server.address().port}`);
});
