#!/usr/bin/env node
/*
 * Stand-in for the chat server the SDK talks to, for local runs and tests. It replaces:
 *  - the settings HTTP API (SettingsLoader: "<base>/<website_id>/prelude" then "<base>/<website_id>/"),
 *    base "http://<host>:<port>/client/website/";
 *  - the Socket.IO relay the SDK connects to with the prelude's socket URL (ChatStateHolder);
 *  - the upload bucket (signed PUT URL, resource GET URL);
 *  - the support team's side, driven over HTTP under /operator/ (see the routes at the bottom).
 * It keeps websites' availability, sessions (found by id, or by the user's token) and messages in
 * memory. Every reply is computed from what it was sent and from the data files in stubs/data/
 * (settings.json, articles.json, animations.json).
 *
 * Start: node stubs/server.js --port N [--host 127.0.0.1] [--data DIR]
 * (--port 0 picks a free port). Once listening it prints "LISTENING <port>" on stdout.
 */
'use strict';

const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { Server } = require('socket.io');

// Arguments

const options = { port: 8080, host: '127.0.0.1', data: path.join(__dirname, 'data') };
for (let i = 2; i < process.argv.length; i++) {
  const name = process.argv[i].replace(/^--/, '');
  if (name in options) {
    options[name] = process.argv[++i];
  }
}

// Data files

const readData = (name) => JSON.parse(fs.readFileSync(path.join(options.data, name), 'utf8'));
const websites = readData('settings.json').websites;
const articles = readData('articles.json').articles;
const animations = readData('animations.json').animations;

const UPLOAD_SIZE_LIMIT = 10 * 1024 * 1024;
const SEARCH_LIMIT = 10;
const SUGGEST_LIMIT = 5;

// State

const availability = {};
for (const websiteId of Object.keys(websites)) {
  availability[websiteId] = websites[websiteId].online === true;
}
const sessions = new Map();
// The session of each website and user token ("<website_id> <token_id>")
const tokenSessions = new Map();
const uploads = new Map();
let baseUrl = '';

const log = (...parts) => console.error('[stub]', ...parts);

const newSessionId = () => 'session_' + crypto.randomUUID();

const createSession = (websiteId) => {
  const now = Date.now();
  const session = {
    id: newSessionId(),
    website: websiteId,
    hash: crypto.createHash('sha256').update(websiteId + now + Math.random()).digest('hex').slice(0, 32),
    created: now,
    lastActive: now,
    buster: now,
    email: null,
    phone: null,
    nickname: null,
    avatar: null,
    company: null,
    segments: [],
    data: {},
    events: [],
    messages: [],
    state: null,
    pushTokens: [],
    scenarios: [],
    acknowledged: { read: [], delivered: [], pending: [] },
    pages: [],
    received: {},
    feedback: [],
    operatorTyping: false,
    operatorTypingSince: null,
    synced: new Set(),
    sockets: new Set(),
  };
  sessions.set(session.id, session);
  return session;
};

const operatorsOf = (websiteId) => websites[websiteId].operators || [];

const operatorUser = (websiteId, userId) => {
  const operators = operatorsOf(websiteId);
  const operator = operators.find((o) => o.user_id === userId) || operators[0];
  if (!operator) {
    return { type: 'website', nickname: websites[websiteId].website };
  }
  // Keys without a value are left out (the SDK reads each present key as a string)
  const user = { user_id: operator.user_id, nickname: operator.nickname, avatar: operator.avatar, type: 'participant' };
  Object.keys(user).forEach((key) => (user[key] == null) && delete user[key]);
  return user;
};

const visitorUser = (session) => ({ user_id: session.id, nickname: session.nickname || undefined, type: 'participant' });

// Finds a message by fingerprint (numbers and numeric strings compare alike)
const findMessage = (session, fingerprint) => session.messages.find((m) => String(m.fingerprint) === String(fingerprint));

const keepMessage = (session, message) => {
  if (message.fingerprint !== undefined && !findMessage(session, message.fingerprint)) {
    session.messages.push(message);
  }
};

const emitToSession = (session, name, payload) => {
  for (const socket of session.sockets) {
    socket.emit(name, payload);
  }
};

const websiteSettings = (websiteId) => {
  const website = websites[websiteId];
  return {
    channels: website.channels || {},
    domain: website.domain,
    mailer: website.mailer,
    online: availability[websiteId],
    operators: operatorsOf(websiteId),
    settings: website.settings || {},
    trial: website.trial === true,
    website: website.website,
    plugins: website.plugins || {},
  };
};

const sessionJoined = (session) => {
  const operators = operatorsOf(session.website);
  const operatorIds = new Set(session.messages.filter((m) => m.from === 'operator' && m.user).map((m) => m.user.user_id));
  return {
    session_id: session.id,
    session_hash: session.hash,
    last_active: session.lastActive,
    buster: session.buster,
    initiated: session.messages.length > 0,
    socket: true,
    email: session.email,
    phone: session.phone,
    nickname: session.nickname,
    avatar: session.avatar,
    company: session.company,
    segments: session.segments,
    data: session.data,
    users_available: availability[session.website],
    last_available: availability[session.website] ? Date.now() : session.created,
    response_metrics: { mean: 0 },
    count_operators: operators.length,
    active_operators: operators.filter((o) => operatorIds.has(o.user_id)),
    status: session.status || null,
    // The client's stored view, then what it has not stored yet (and the operator's typing)
    storage: { session: session.state, messages: session.messages.filter((m) => session.synced.has(String(m.fingerprint))) },
    sync: {
      state: { type: session.operatorTyping ? 'start' : 'stop', timestamp: session.operatorTypingSince || session.created },
      messages: session.messages.filter((m) => !session.synced.has(String(m.fingerprint))),
    },
    context: { website_id: session.website },
  };
};

// What a session holds, for the operator side
const sessionView = (session) => {
  const view = Object.assign({}, session);
  delete view.sockets;
  view.synced = [...session.synced];
  view.connected = session.sockets.size;
  return view;
};

const matches = (text, query) => (text || '').toLowerCase().includes(query.toLowerCase());

const searchArticles = (websiteId, query, locale) => articles
  .filter((a) => a.website_id === websiteId && (!locale || a.locale === locale || a.locale.split('-')[0] === locale.split('-')[0]))
  .filter((a) => !query || matches(a.title, query) || matches(a.excerpt, query) || matches(a.category, query));

// Socket.IO handlers, by the client's event name. Each gets (socket, session, payload).

const handlers = {
  // A session belongs to one token (or to none): a known token resumes its own session, even
  // without a session id; another token, or none, gets a session of its own
  'session:join': (socket, _session, payload) => {
    const websiteId = socket.data.website;
    const token = payload.token_id || null;
    const tokenKey = `${websiteId} ${token}`;
    let session = payload.session_id ? sessions.get(payload.session_id) : null;
    if (!session || session.website !== websiteId || session.token !== token) {
      session = (token && tokenSessions.get(tokenKey)) || createSession(websiteId);
      session.token = token;
      if (token) {
        tokenSessions.set(tokenKey, session);
      }
    }
    if (socket.data.session) {
      socket.data.session.sockets.delete(socket);
    }
    socket.data.session = session;
    session.sockets.add(socket);
    session.lastActive = Date.now();
    session.join = { locales: payload.locales, timezone: payload.timezone, useragent: payload.useragent };
    log('session joined', session.id);
    socket.emit('session:joined', sessionJoined(session));
  },

  'message:send': (socket, session, payload) => {
    const message = {
      fingerprint: payload.fingerprint,
      from: 'user',
      is_me: true,
      origin: payload.origin || 'chat',
      type: payload.type,
      content: payload.content,
      timestamp: Date.now(),
      read: false,
      user: visitorUser(session),
    };
    session.messages.push(message);
    session.lastActive = message.timestamp;
    socket.emit('message:sent', message);
  },

  // The visitor changes one of its messages (an edit, or an answer to a picker or a field)
  'message:update': (socket, session, payload) => {
    const message = findMessage(session, payload.fingerprint);
    if (message) {
      message.content = payload.content;
    }
  },
  'message:edit': (socket, session, payload) => handlers['message:update'](socket, session, payload),

  // Messages the SDK made on the device (shown locally, mirrored) are kept with the conversation
  'message:send:local': (socket, session, payload) => keepMessage(session, payload),
  'message:received:local': (socket, session, payload) => keepMessage(session, payload),
  'message:received:mirror': (socket, session, payload) => keepMessage(session, payload),

  'storage:sync:update': (socket, session, payload) => {
    if (payload.type === 'state') {
      session.state = payload.data;
    } else if (payload.type === 'message') {
      for (const synced of payload.data || []) {
        session.synced.add(String(synced.fingerprint));
        const message = findMessage(session, synced.fingerprint);
        if (message) {
          Object.assign(message, synced);
        } else {
          session.messages.push(synced);
        }
      }
    }
  },

  'helpdesk:article:search': (socket, session, payload) => {
    const search = payload.search || {};
    const results = searchArticles(session.website, search.query, search.locale).slice(0, SEARCH_LIMIT)
      .map(({ slug, locale, title, category, excerpt }) => ({ slug, locale, title, category, excerpt }));
    socket.emit('helpdesk:article:searched', {
      id: payload.id,
      search: { query: search.query, locale: search.locale, limit: SEARCH_LIMIT },
      results,
    });
  },

  'helpdesk:article:suggest': (socket, session, payload) => {
    const suggest = payload.suggest || {};
    const results = searchArticles(session.website, suggest.part, suggest.locale).map((a) => a.title);
    socket.emit('helpdesk:article:suggested', {
      id: payload.id,
      suggest: { part: suggest.part, locale: suggest.locale, limit: SUGGEST_LIMIT },
      results: [...new Set(results)].slice(0, SUGGEST_LIMIT),
    });
  },

  'media:animation:list': (socket, session, payload) => {
    const list = payload.list || {};
    const query = list.query || '';
    const page = list.page || 1;
    const found = animations.filter((a) => !query || a.tags.some((tag) => matches(tag, query)));
    const perPage = 20;
    socket.emit('media:animation:listed', {
      id: payload.id,
      list: { query, page },
      results: found.slice((page - 1) * perPage, page * perPage).map(({ type, url, width, height }) => ({ type, url, width, height })),
    });
  },

  'bucket:url:upload:generate': (socket, session, payload) => {
    const token = crypto.randomBytes(12).toString('hex');
    const name = encodeURIComponent(payload.file && payload.file.name ? payload.file.name : 'file');
    const type = payload.file && payload.file.type ? payload.file.type : 'application/octet-stream';
    uploads.set(token, { session: session.id, name, type, data: null });
    socket.emit('bucket:url:upload:generated', {
      from: payload.from || 'visitor',
      id: payload.id,
      identifier: token,
      type,
      policy: { size_limit: UPLOAD_SIZE_LIMIT },
      url: {
        signed: `${baseUrl}/upload/${token}/${name}`,
        resource: `${baseUrl}/files/${token}/${name}`,
      },
    });
  },

  'session:purge': (socket, session) => {
    session.messages = [];
    session.state = null;
    session.data = {};
    session.segments = [];
    session.events = [];
  },

  'message:acknowledge:read': (socket, session, payload) => {
    for (const fingerprint of payload.fingerprints || []) {
      const message = findMessage(session, fingerprint);
      if (message) {
        message.read = true;
      }
      session.acknowledged.read.push(fingerprint);
    }
  },
  'message:acknowledge:delivered': (socket, session, payload) => {
    session.acknowledged.delivered.push(...(payload.fingerprints || []));
  },
  'message:acknowledge:pending': (socket, session, payload) => {
    session.acknowledged.pending.push(...(payload.fingerprints || []));
  },
  'message:compose:send': (socket, session, payload) => {
    session.visitorCompose = { type: payload.type, excerpt: payload.excerpt || null, timestamp: Date.now() };
  },

  // An address it does not accept (its top-level domain must be letters) is refused with the
  // error event, and not stored
  'session:set_email': (socket, session, payload) => {
    if (!/^[^\s@]+@[^\s@]+\.[a-z]{2,}$/i.test(payload.email || '')) {
      socket.emit('error', { reason: 'email:invalid_format' });
      return;
    }
    session.email = payload.email;
  },
  'session:set_phone': (socket, session, payload) => { session.phone = payload.phone; },
  'session:set_nickname': (socket, session, payload) => { session.nickname = payload.nickname; },
  'session:set_avatar': (socket, session, payload) => { session.avatar = payload.avatar; },
  'session:set_company': (socket, session, payload) => { session.company = payload.company; },
  'session:set_data': (socket, session, payload) => { Object.assign(session.data, payload.data || {}); },
  'session:set_segments': (socket, session, payload) => {
    const segments = payload.segments || [];
    session.segments = payload.overwrite ? segments : session.segments.concat(segments.filter((s) => !session.segments.includes(s)));
  },
  'session:push_events': (socket, session, payload) => { session.events.push(...(payload.events || [])); },
  'session:page:load': (socket, session, payload) => { session.pages.push({ page: payload.page, url: payload.url }); },
  'session:plugin:action': (socket, session, payload) => { session.scenarios.push(payload); },
  'session:set_push_token': (socket, session, payload) => { session.pushTokens.push(payload.token); },
  'session:set_notification_token': (socket, session, payload) => { session.pushTokens.push(payload.token); },
};

// HTTP side

const sendJson = (res, status, body) => {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
};

const readBody = (req) => new Promise((resolve) => {
  const chunks = [];
  req.on('data', (chunk) => chunks.push(chunk));
  req.on('end', () => resolve(Buffer.concat(chunks)));
});

const readJson = async (req) => {
  const body = (await readBody(req)).toString('utf8');
  return body ? JSON.parse(body) : {};
};

const operatorMessage = (session, body) => {
  const message = {
    fingerprint: Date.now() * 100 + Math.floor(Math.random() * 100),
    from: 'operator',
    is_me: false,
    origin: 'chat',
    type: body.type || 'text',
    content: body.content,
    preview: body.preview,
    timestamp: Date.now(),
    read: false,
    user: operatorUser(session.website, body.user_id),
  };
  session.messages.push(message);
  session.lastActive = message.timestamp;
  session.operatorTyping = false;
  emitToSession(session, 'message:received', message);
  return message;
};

// Routes of the support team's side: [method, pattern, handler(match, body, session) -> [status, json]]
const operatorRoutes = [
  ['GET', /^\/operator\/([^/]+)\/sessions$/, (m) => [200, [...sessions.values()].filter((s) => s.website === m[1]).map((s) => s.id)]],
  ['GET', /^\/operator\/([^/]+)\/sessions\/([^/]+)$/, (m, body, session) => [200, sessionView(session)]],
  ['POST', /^\/operator\/([^/]+)\/sessions\/([^/]+)\/message$/, (m, body, session) => [200, operatorMessage(session, body)]],
  ['POST', /^\/operator\/([^/]+)\/sessions\/([^/]+)\/typing\/(start|stop)$/, (m, body, session) => {
    session.operatorTyping = m[3] === 'start';
    session.operatorTypingSince = Date.now();
    const compose = { type: m[3], excerpt: body.excerpt || '', timestamp: Date.now(), user: operatorUser(session.website, body.user_id) };
    emitToSession(session, 'message:compose:received', compose);
    return [200, compose];
  }],
  ['DELETE', /^\/operator\/([^/]+)\/sessions\/([^/]+)\/messages\/(-?\d+)$/, (m, body, session) => {
    const message = findMessage(session, m[3]);
    if (!message) {
      return [404, { error: 'message_not_found' }];
    }
    session.messages = session.messages.filter((other) => other !== message);
    emitToSession(session, 'message:removed', { fingerprint: message.fingerprint });
    return [200, { fingerprint: message.fingerprint }];
  }],
  ['POST', /^\/operator\/([^/]+)\/sessions\/([^/]+)\/feedback$/, (m, body, session) => {
    session.feedback.push({ requested: Date.now() });
    emitToSession(session, 'session:request:feedback', {});
    return [200, { requested: true }];
  }],
  ['POST', /^\/operator\/([^/]+)\/availability$/, (m, body) => {
    availability[m[1]] = body.available === true;
    for (const session of sessions.values()) {
      if (session.website === m[1]) {
        emitToSession(session, 'website:users:available', { available: availability[m[1]] });
      }
    }
    return [200, { available: availability[m[1]] }];
  }],
];

const handleHttp = async (req, res) => {
  const url = new URL(req.url, baseUrl);
  const pathname = url.pathname;
  let match;

  // Settings API
  if (req.method === 'GET' && (match = pathname.match(/^\/client\/website\/([^/]+)\/(prelude\/?)?$/))) {
    const websiteId = decodeURIComponent(match[1]);
    if (!websites[websiteId]) {
      return sendJson(res, 404, { error: 'website_not_found' });
    }
    if (match[2]) {
      return sendJson(res, 200, {
        socket_url: `${baseUrl}/?website_id=${encodeURIComponent(websiteId)}`,
        timestamp: Date.now(),
      });
    }
    return sendJson(res, 200, websiteSettings(websiteId));
  }

  // Upload bucket
  if ((match = pathname.match(/^\/(upload|files)\/([0-9a-f]+)\/([^/]+)$/))) {
    const upload = uploads.get(match[2]);
    if (!upload || upload.name !== match[3]) {
      return sendJson(res, 404, { error: 'upload_not_found' });
    }
    if (match[1] === 'upload' && req.method === 'PUT') {
      const data = await readBody(req);
      if (data.length > UPLOAD_SIZE_LIMIT) {
        return sendJson(res, 413, { error: 'too_large' });
      }
      upload.data = data;
      upload.type = req.headers['content-type'] || upload.type;
      return sendJson(res, 200, { size: data.length });
    }
    if (match[1] === 'files' && req.method === 'GET' && upload.data) {
      res.writeHead(200, { 'Content-Type': upload.type, 'Content-Length': upload.data.length });
      return res.end(upload.data);
    }
    return sendJson(res, 404, { error: 'upload_not_found' });
  }

  // Support team's side
  for (const [method, pattern, handler] of operatorRoutes) {
    if (req.method === method && (match = pathname.match(pattern))) {
      const websiteId = decodeURIComponent(match[1]);
      if (!websites[websiteId]) {
        return sendJson(res, 404, { error: 'website_not_found' });
      }
      const session = match[2] !== undefined ? sessions.get(decodeURIComponent(match[2])) : null;
      if (match[2] !== undefined && (!session || session.website !== websiteId)) {
        return sendJson(res, 404, { error: 'session_not_found' });
      }
      let body;
      try {
        body = await readJson(req);
      } catch (e) {
        return sendJson(res, 400, { error: 'invalid_json' });
      }
      const [status, json] = handler(match, body, session);
      return sendJson(res, status, json);
    }
  }

  return sendJson(res, 404, { error: 'not_found' });
};

const server = http.createServer((req, res) => {
  handleHttp(req, res).catch((e) => {
    log('error', e);
    sendJson(res, 500, { error: 'internal' });
  });
});

const io = new Server(server, { cors: { origin: '*' } });

io.on('connection', (socket) => {
  const websiteId = socket.handshake.query.website_id;
  if (!websites[websiteId]) {
    socket.disconnect(true);
    return;
  }
  socket.data.website = websiteId;
  socket.onAny((name, payload) => {
    payload = payload || {};
    const session = socket.data.session;
    if (name !== 'session:join') {
      if (!session) {
        log('ignored before session:join', name);
        return;
      }
      (session.received[name] = session.received[name] || []).push(payload);
    }
    const handler = handlers[name];
    if (handler) {
      handler(socket, session, payload);
    }
  });
  socket.on('disconnect', () => {
    if (socket.data.session) {
      socket.data.session.sockets.delete(socket);
    }
  });
});

server.listen(Number(options.port), options.host, () => {
  const port = server.address().port;
  baseUrl = `http://${options.host}:${port}`;
  console.log(`LISTENING ${port}`);
});

const stop = () => {
  io.close();
  server.close(() => process.exit(0));
};
process.on('SIGTERM', stop);
process.on('SIGINT', stop);
