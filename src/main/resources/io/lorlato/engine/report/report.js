/*
 * LorlaTo review report page script (plain ES2017, no libraries).
 * - Language switch (zh/ja/en): re-renders every data-i18n span from the lorlato-i18n table and every
 *   data-msg/data-rmsg span from the embedded finding messages.
 * - Acceptance: a status and a memo per finding, a sign-off for the page, a reviewer name with a
 *   per-browser token. Every action appends one hash-chained entry to the lorlato-review log, in the
 *   form ReviewReport.acceptance reads.
 * - Save: downloads the page as loaded, with the log in lorlato-review and a lorlato-exported meta.
 * This text is inserted raw into the page: it must never contain a closing script tag.
 */
(function () {
    'use strict';

    var REVIEW_ID = 'lorlato-review';
    var EXPORTED_META = 'lorlato-exported';
    var LANGUAGES = ['zh', 'ja', 'en'];
    var LANGUAGE_NAMES = {zh: '中文', ja: '日本語', en: 'English'};
    var STATUSES = ['todo', 'accepted', 'rejected', 'fixed'];
    var SIGNOFFS = ['approved', 'rejected'];
    /** Unit separator between hashed fields, as in ReviewReport. */
    var SEP = '\u001f';
    /** Hashed fields in order; "tok" is left out of the hash only when the entry has no such key. */
    var FIELDS = ['seq', 'at', 'by', 'tok', 'act', 'target', 'value', 'note', 'anchor'];
    var STORE_NAME = 'lorlato.reviewer.name';
    var STORE_TOKEN = 'lorlato.reviewer.token';
    var STORE_LANG = 'lorlato.lang';

    // The page as loaded, before this script changes anything; Save writes it back with the new log.
    var pristine = '<!DOCTYPE html>\n' + document.documentElement.outerHTML + '\n';

    function island(id) {
        var el = document.getElementById(id);
        if (!el) {
            return null;
        }
        try {
            return JSON.parse(el.textContent);
        } catch (e) {
            return null;
        }
    }

    var data = island('lorlato-report') || {};
    var i18n = island('lorlato-i18n') || {};
    var review = island(REVIEW_ID) || {};
    var result = data.result || {};
    var findings = result.findings || [];
    var resolvedFindings = result.resolvedFindings || [];
    var log = Array.isArray(review.log) ? review.log.slice() : [];
    var unsaved = 0;
    var brokenAt = -1;
    var lang = 'en';

    // ----- storage ----------------------------------------------------------------------

    function load(key) {
        try {
            return window.localStorage.getItem(key);
        } catch (e) {
            return null; // storage may be disabled for file:// pages
        }
    }

    function store(key, value) {
        try {
            window.localStorage.setItem(key, value);
        } catch (e) {
            // kept for this page only
        }
    }

    function randomToken() {
        var bytes = new Uint8Array(16);
        if (window.crypto && window.crypto.getRandomValues) {
            window.crypto.getRandomValues(bytes);
        } else {
            for (var i = 0; i < bytes.length; i++) {
                bytes[i] = Math.floor(Math.random() * 256);
            }
        }
        return hex(bytes);
    }

    var token = load(STORE_TOKEN);
    if (!token) {
        token = randomToken();
        store(STORE_TOKEN, token);
    }

    // ----- text -------------------------------------------------------------------------

    /** Like Jackson's asText() for a log field: missing, null, objects and arrays give "". */
    function text(v) {
        return v === undefined || v === null || typeof v === 'object' ? '' : String(v);
    }

    /** Replaces unpaired surrogates, which UTF-8 cannot carry, with U+FFFD. */
    function clean(s) {
        var out = '';
        for (var i = 0; i < s.length; i++) {
            var c = s.charCodeAt(i);
            if (c >= 0xd800 && c <= 0xdbff && i + 1 < s.length
                    && s.charCodeAt(i + 1) >= 0xdc00 && s.charCodeAt(i + 1) <= 0xdfff) {
                out += s.charAt(i) + s.charAt(i + 1);
                i++;
            } else {
                out += c >= 0xd800 && c <= 0xdfff ? '\ufffd' : s.charAt(i);
            }
        }
        return out;
    }

    /** The primary language of a tag (zh-CN gives zh); anything unsupported gives en. */
    function primary(tag) {
        var l = String(tag || '').toLowerCase().split(/[-_]/)[0];
        return LANGUAGES.indexOf(l) >= 0 ? l : 'en';
    }

    function formatValue(v) {
        if (typeof v === 'number') {
            // java.text.NumberFormat: grouped, at most three fraction digits; the same in zh/ja/en.
            return v.toLocaleString('en-US', {maximumFractionDigits: 3});
        }
        return v === null || v === undefined ? 'null' : String(v);
    }

    /**
     * java.text.MessageFormat for the patterns the catalogues use: {n} and {n,number...} arguments,
     * '' for an apostrophe, '...' for literal text. Without arguments the pattern is used as it is.
     */
    function format(pattern, args) {
        if (!args) {
            return pattern;
        }
        var out = '';
        var quoted = false;
        for (var i = 0; i < pattern.length; i++) {
            var c = pattern.charAt(i);
            if (c === '\'') {
                if (pattern.charAt(i + 1) === '\'') {
                    out += '\'';
                    i++;
                } else {
                    quoted = !quoted;
                }
            } else if (c === '{' && !quoted) {
                var end = pattern.indexOf('}', i);
                if (end < 0) {
                    return out + pattern.substring(i);
                }
                var index = pattern.substring(i + 1, end).split(',')[0].trim();
                var n = /^\d+$/.test(index) ? parseInt(index, 10) : -1;
                out += n >= 0 && n < args.length ? formatValue(args[n]) : '{' + index + '}';
                i = end;
            } else {
                out += c;
            }
        }
        return out;
    }

    /** The pattern for a key in the current language (English when it has none), or null. */
    function pattern(key) {
        var table = i18n[lang] || {};
        if (typeof table[key] === 'string') {
            return table[key];
        }
        var en = i18n.en || {};
        return typeof en[key] === 'string' ? en[key] : null;
    }

    function t(key, args) {
        var p = pattern(key);
        return p === null ? key : format(p, args);
    }

    /** A finding's message field in the current language, else the finding's own text. */
    function findingText(list, messages, i, field) {
        var byLanguage = messages && messages[i];
        var m = byLanguage && byLanguage[lang];
        if (m && typeof m[field] === 'string') {
            return m[field];
        }
        var f = list[i] || {};
        if (f.message) {
            return f.message[field] === null || f.message[field] === undefined ? '' : String(f.message[field]);
        }
        return String(f.title === undefined ? null : f.title);
    }

    function each(selector, fn) {
        Array.prototype.forEach.call(document.querySelectorAll(selector), fn);
    }

    /** Sets a text that may hold newlines, shown as line breaks as the renderer writes them. */
    function setText(el, s) {
        while (el.firstChild) {
            el.removeChild(el.firstChild);
        }
        String(s).split('\n').forEach(function (part, k) {
            if (k > 0) {
                el.appendChild(document.createElement('br'));
            }
            el.appendChild(document.createTextNode(part));
        });
    }

    /** Re-renders every text of the page in the current language. */
    function render() {
        document.documentElement.lang = lang;
        document.title = t('html.title') + ' - ' + ((data.project && data.project.name) || '');
        each('[data-i18n]', function (el) {
            var key = el.getAttribute('data-i18n');
            if (pattern(key) === null) {
                return; // unknown key: keep the rendered text
            }
            var args = null;
            if (el.hasAttribute('data-args')) {
                try {
                    args = JSON.parse(el.getAttribute('data-args'));
                } catch (e) {
                    args = [];
                }
            }
            setText(el, t(key, args));
        });
        each('[data-msg]', function (el) {
            setText(el, findingText(findings, data.messages, +el.getAttribute('data-msg'),
                el.getAttribute('data-field')));
        });
        each('[data-rmsg]', function (el) {
            setText(el, findingText(resolvedFindings, data.resolvedMessages, +el.getAttribute('data-rmsg'),
                el.getAttribute('data-field')));
        });
        // Texts of the controls this script adds.
        each('[data-ui]', function (el) {
            el.textContent = t(el.getAttribute('data-ui'));
        });
        each('[data-ui-title]', function (el) {
            el.title = t(el.getAttribute('data-ui-title'));
        });
        each('[data-ui-ph]', function (el) {
            el.placeholder = t(el.getAttribute('data-ui-ph'));
        });
        refresh();
    }

    // ----- SHA-256 ----------------------------------------------------------------------

    var K = [
        0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
        0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
        0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
        0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
        0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
        0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
        0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
        0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2];

    /** UTF-8 bytes as Java's String.getBytes(UTF_8) gives them (an unpaired surrogate becomes '?'). */
    function utf8(s) {
        var out = [];
        for (var i = 0; i < s.length; i++) {
            var c = s.charCodeAt(i);
            if (c >= 0xd800 && c <= 0xdbff && i + 1 < s.length
                    && s.charCodeAt(i + 1) >= 0xdc00 && s.charCodeAt(i + 1) <= 0xdfff) {
                c = 0x10000 + ((c - 0xd800) << 10) + (s.charCodeAt(++i) - 0xdc00);
            } else if (c >= 0xd800 && c <= 0xdfff) {
                c = 0x3f;
            }
            if (c < 0x80) {
                out.push(c);
            } else if (c < 0x800) {
                out.push(0xc0 | (c >> 6), 0x80 | (c & 63));
            } else if (c < 0x10000) {
                out.push(0xe0 | (c >> 12), 0x80 | ((c >> 6) & 63), 0x80 | (c & 63));
            } else {
                out.push(0xf0 | (c >> 18), 0x80 | ((c >> 12) & 63), 0x80 | ((c >> 6) & 63), 0x80 | (c & 63));
            }
        }
        return new Uint8Array(out);
    }

    function hex(bytes) {
        var s = '';
        for (var i = 0; i < bytes.length; i++) {
            s += (bytes[i] < 16 ? '0' : '') + bytes[i].toString(16);
        }
        return s;
    }

    function ror(x, n) {
        return (x >>> n) | (x << (32 - n));
    }

    /** SHA-256 in plain JavaScript, for pages where crypto.subtle is not available. */
    function sha256(bytes) {
        var length = bytes.length;
        var total = Math.ceil((length + 9) / 64) * 64;
        var m = new Uint8Array(total);
        m.set(bytes);
        m[length] = 0x80;
        var view = new DataView(m.buffer);
        view.setUint32(total - 8, Math.floor(length / 0x20000000));
        view.setUint32(total - 4, (length * 8) >>> 0);
        var h = new Uint32Array([0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a,
            0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19]);
        var w = new Uint32Array(64);
        for (var off = 0; off < total; off += 64) {
            var i;
            for (i = 0; i < 16; i++) {
                w[i] = view.getUint32(off + i * 4);
            }
            for (i = 16; i < 64; i++) {
                var x = w[i - 15];
                var y = w[i - 2];
                w[i] = w[i - 16] + (ror(x, 7) ^ ror(x, 18) ^ (x >>> 3)) + w[i - 7]
                    + (ror(y, 17) ^ ror(y, 19) ^ (y >>> 10));
            }
            var a = h[0], b = h[1], c = h[2], d = h[3], e = h[4], f = h[5], g = h[6], k = h[7];
            for (i = 0; i < 64; i++) {
                var t1 = (k + (ror(e, 6) ^ ror(e, 11) ^ ror(e, 25)) + ((e & f) ^ (~e & g)) + K[i] + w[i]) | 0;
                var t2 = ((ror(a, 2) ^ ror(a, 13) ^ ror(a, 22)) + ((a & b) ^ (a & c) ^ (b & c))) | 0;
                k = g;
                g = f;
                f = e;
                e = (d + t1) | 0;
                d = c;
                c = b;
                b = a;
                a = (t1 + t2) | 0;
            }
            h[0] += a;
            h[1] += b;
            h[2] += c;
            h[3] += d;
            h[4] += e;
            h[5] += f;
            h[6] += g;
            h[7] += k;
        }
        var out = new Uint8Array(32);
        for (var j = 0; j < 8; j++) {
            new DataView(out.buffer).setUint32(j * 4, h[j]);
        }
        return out;
    }

    /** Lower-case hex SHA-256 of the UTF-8 text, as CanonicalJson.sha256Hex. */
    async function sha256Hex(s) {
        var bytes = utf8(s);
        if (window.crypto && window.crypto.subtle) {
            try {
                return hex(new Uint8Array(await window.crypto.subtle.digest('SHA-256', bytes)));
            } catch (e) {
                // not usable here: fall back to the plain implementation
            }
        }
        return hex(sha256(bytes));
    }

    // ----- the review log ---------------------------------------------------------------

    /** The hashed text of an entry, after the previous entry's recorded hash and a separator. */
    function entryText(e) {
        return FIELDS.filter(function (f) {
            return f !== 'tok' || Object.prototype.hasOwnProperty.call(e, 'tok');
        }).map(function (f) {
            return text(e[f]);
        }).join(SEP);
    }

    /** Index of the first entry whose hash does not match, or -1, as ReviewReport.acceptance. */
    async function checkChain() {
        var prev = '';
        for (var i = 0; i < log.length; i++) {
            var e = log[i] || {};
            if (await sha256Hex(prev + SEP + entryText(e)) !== text(e.h)) {
                return i;
            }
            prev = text(e.h);
        }
        return -1;
    }

    /** Acceptance state replayed from the log: the last action on a target wins. */
    function state() {
        var s = {status: Object.create(null), memo: Object.create(null), signoff: null};
        log.forEach(function (entry) {
            var e = entry || {};
            var target = text(e.target);
            switch (text(e.act)) {
                case 'status':
                case 'inherit':
                    s.status[target] = text(e.value);
                    break;
                case 'signoff':
                    s.signoff = e;
                    break;
                case 'memo-add':
                case 'memo-edit':
                    s.memo[target] = text(e.note);
                    break;
                case 'memo-delete':
                    delete s.memo[target];
                    break;
                default:
                    break;
            }
        });
        return s;
    }

    function targetOf(i) {
        var f = findings[i] || {};
        return 'f:' + (f.fingerprint !== null && f.fingerprint !== undefined ? f.fingerprint : String(i));
    }

    function anchorOf(i) {
        var f = findings[i] || {};
        var range = f.primaryLocation && f.primaryLocation.range;
        return (f.path || '') + (range ? ':' + range.startLine : '');
    }

    var queue = Promise.resolve();

    /** Appends one entry; false (and nothing logged) when no reviewer name is set. */
    function append(act, target, value, note, anchor) {
        var name = reviewer();
        if (!name) {
            alertText(t('ui.name.required'));
            nameInput.focus();
            return false;
        }
        alertText('');
        var entry = {
            seq: 0, at: new Date().toISOString().replace(/\.\d+Z$/, 'Z'), by: name, tok: token, act: act,
            target: target, value: clean(value), note: clean(note), anchor: clean(anchor)
        };
        // Entries are chained one after another, each on the recorded hash of the one before.
        queue = queue.then(async function () {
            entry.seq = log.length + 1;
            var prev = log.length > 0 ? text((log[log.length - 1] || {}).h) : '';
            entry.h = await sha256Hex(prev + SEP + entryText(entry));
            log.push(entry);
            unsaved++;
            refresh();
        });
        return true;
    }

    // ----- controls ---------------------------------------------------------------------

    function element(tag, attrs, children) {
        var el = document.createElement(tag);
        Object.keys(attrs || {}).forEach(function (k) {
            if (k === 'class') {
                el.className = attrs[k];
            } else {
                el.setAttribute(k, attrs[k]);
            }
        });
        (children || []).forEach(function (c) {
            el.appendChild(typeof c === 'string' ? document.createTextNode(c) : c);
        });
        return el;
    }

    function option(value, key) {
        return element('option', {value: value, 'data-ui': key});
    }

    var nameInput = element('input', {type: 'text', size: '16', 'data-ui-ph': 'ui.reviewer.placeholder'});
    nameInput.value = load(STORE_NAME) || '';
    nameInput.addEventListener('change', function () {
        nameInput.value = clean(nameInput.value.trim());
        store(STORE_NAME, nameInput.value);
        alertText('');
    });

    function reviewer() {
        return clean(nameInput.value.trim());
    }

    var langSelect = element('select', {'data-ui-title': 'ui.lang'}, LANGUAGES.map(function (l) {
        return element('option', {value: l}, [LANGUAGE_NAMES[l]]);
    }));
    langSelect.addEventListener('change', function () {
        lang = langSelect.value;
        store(STORE_LANG, lang);
        render();
    });

    var signoffSelect = element('select', {}, [option('', 'ui.signoff.none')].concat(SIGNOFFS.map(function (s) {
        return option(s, 'ui.signoff.' + s);
    })));
    signoffSelect.addEventListener('change', function () {
        // Choosing "not signed off" again withdraws an earlier sign-off.
        if (!append('signoff', 'page', signoffSelect.value || 'withdrawn', '', '')) {
            refresh();
        }
    });

    var tokenInfo = element('span', {class: 'tok'}, [token.substring(0, 8)]);
    var signoffInfo = element('span', {class: 'info'});
    var progressInfo = element('span', {class: 'info'});
    var logInfo = element('span', {class: 'info'});
    var brokenInfo = element('span', {class: 'alert'});
    var alertInfo = element('span', {class: 'alert'});
    var saveButton = element('button', {type: 'button', 'data-ui': 'ui.save'});
    saveButton.addEventListener('click', save);

    var toolbar = element('div', {class: 'toolbar', id: 'lorlato-toolbar'}, [
        element('label', {}, [element('span', {'data-ui': 'ui.lang'}), langSelect]),
        element('label', {}, [element('span', {'data-ui': 'ui.reviewer'}), nameInput]),
        tokenInfo,
        element('label', {}, [element('span', {'data-ui': 'ui.signoff'}), signoffSelect]),
        signoffInfo, progressInfo, logInfo, brokenInfo, alertInfo,
        element('span', {class: 'grow'}), saveButton]);

    function alertText(s) {
        alertInfo.textContent = s;
    }

    /** Builds the status select and memo controls of one acceptance cell. */
    function accCell(cell) {
        var i = +cell.getAttribute('data-acc');
        var target = targetOf(i);
        var select = element('select', {class: 'acc-status', 'data-ui-title': 'ui.status'},
            STATUSES.map(function (s) {
                return option(s, 'ui.status.' + s);
            }));
        var memoButton = element('button', {type: 'button', class: 'acc-memo-btn'});
        var memoText = element('div', {class: 'acc-memo'});
        var textarea = element('textarea', {});
        var saveMemo = element('button', {type: 'button', 'data-ui': 'ui.memo.save'});
        var deleteMemo = element('button', {type: 'button', 'data-ui': 'ui.memo.delete'});
        var cancel = element('button', {type: 'button', 'data-ui': 'ui.memo.cancel'});
        var editor = element('div', {class: 'acc-edit'}, [textarea, saveMemo, ' ', deleteMemo, ' ', cancel]);
        editor.hidden = true;
        cell.appendChild(select);
        cell.appendChild(memoButton);
        cell.appendChild(memoText);
        cell.appendChild(editor);

        select.addEventListener('change', function () {
            if (!append('status', target, select.value, '', anchorOf(i))) {
                refresh();
            }
        });
        memoButton.addEventListener('click', function () {
            textarea.value = state().memo[target] || '';
            editor.hidden = false;
            textarea.focus();
        });
        cancel.addEventListener('click', function () {
            editor.hidden = true;
        });
        saveMemo.addEventListener('click', function () {
            var memo = state().memo;
            var value = textarea.value.trim();
            var had = Object.prototype.hasOwnProperty.call(memo, target);
            if (value === (had ? memo[target] : '')) {
                editor.hidden = true; // nothing changed
            } else if (append(!value ? 'memo-delete' : had ? 'memo-edit' : 'memo-add', target, '', value, anchorOf(i))) {
                editor.hidden = true;
            }
        });
        deleteMemo.addEventListener('click', function () {
            if (!Object.prototype.hasOwnProperty.call(state().memo, target)
                    || append('memo-delete', target, '', '', anchorOf(i))) {
                editor.hidden = true;
            }
        });
    }

    function shown(f) {
        return f && f.effective && (f.mergedInto === null || f.mergedInto === undefined);
    }

    /** Shows the acceptance state in every control. */
    function refresh() {
        var s = state();
        each('[data-acc]', function (cell) {
            var i = +cell.getAttribute('data-acc');
            var target = targetOf(i);
            var status = s.status[target] || 'todo';
            var select = cell.querySelector('.acc-status');
            if (!select) {
                return;
            }
            // A status this page does not offer (from another tool) is shown as it is.
            if (!Array.prototype.some.call(select.options, function (o) {
                return o.value === status;
            })) {
                select.appendChild(element('option', {value: status}, [status]));
            }
            select.value = status;
            var has = Object.prototype.hasOwnProperty.call(s.memo, target);
            var button = cell.querySelector('.acc-memo-btn');
            button.setAttribute('data-ui', has ? 'ui.memo.edit' : 'ui.memo.add');
            button.textContent = t(button.getAttribute('data-ui'));
            var memo = cell.querySelector('.acc-memo');
            memo.textContent = has ? s.memo[target] : '';
            memo.hidden = !has;
            cell.querySelector('.acc-edit button[data-ui="ui.memo.delete"]').hidden = !has;
            var row = cell.parentNode;
            STATUSES.forEach(function (x) {
                row.classList.remove('acc-' + x);
            });
            row.classList.add('acc-' + status);
        });
        var total = 0;
        var judged = 0;
        findings.forEach(function (f, i) {
            if (shown(f)) {
                total++;
                judged += (s.status[targetOf(i)] || 'todo') !== 'todo' ? 1 : 0;
            }
        });
        progressInfo.textContent = t('ui.progress', [judged, total]);
        tokenInfo.title = t('ui.token', [token]);
        var value = s.signoff ? text(s.signoff.value) : '';
        signoffSelect.value = SIGNOFFS.indexOf(value) >= 0 ? value : '';
        signoffInfo.textContent = SIGNOFFS.indexOf(value) >= 0
            ? t('ui.signoff.by', [t('ui.signoff.' + value), text(s.signoff.by), text(s.signoff.at)]) : '';
        logInfo.textContent = t('ui.log', [log.length]) + (unsaved > 0 ? ' \u00b7 ' + t('ui.unsaved', [unsaved]) : '');
        brokenInfo.textContent = brokenAt >= 0 ? t('ui.log.broken', [brokenAt + 1]) : '';
    }

    // ----- save -------------------------------------------------------------------------

    function attr(s) {
        return s.replace(/&/g, '&amp;').replace(/"/g, '&quot;').replace(/</g, '&lt;');
    }

    /** The page as loaded, with the current log and the export marker in its head. */
    function exportedPage() {
        var html = pristine;
        var open = '<script type="application/json" id="' + REVIEW_ID + '">';
        var start = html.indexOf(open);
        if (start >= 0) {
            start += open.length;
            var end = html.indexOf('</' + 'script>', start);
            // "<" is escaped so the log can never close its script element.
            html = html.substring(0, start) + JSON.stringify({log: log}).replace(/</g, '\\u003c')
                + html.substring(end);
        }
        var marker = '<meta name="' + EXPORTED_META + '" content="'
            + attr(new Date().toISOString().replace(/\.\d+Z$/, 'Z')) + '">';
        var head = html.indexOf('</head>');
        var old = new RegExp('<meta name="' + EXPORTED_META + '"[^>]*>');
        var found = old.exec(html);
        if (found && (head < 0 || found.index < head)) {
            html = html.substring(0, found.index) + marker + html.substring(found.index + found[0].length);
        } else {
            var charset = /<meta charset="[^"]*">/i.exec(html);
            var at = charset && (head < 0 || charset.index < head) ? charset.index + charset[0].length
                : html.indexOf('>', html.search(/<head[\s>]/i)) + 1;
            html = html.substring(0, at) + '\n' + marker + html.substring(at);
        }
        return html;
    }

    function fileName() {
        var name = '';
        try {
            name = decodeURIComponent(window.location.pathname.split('/').pop() || '');
        } catch (e) {
            name = '';
        }
        return /\.html?$/i.test(name) ? name : 'lorlato-report.html';
    }

    async function save() {
        await queue;
        var blob = new Blob([exportedPage()], {type: 'text/html;charset=utf-8'});
        var url = URL.createObjectURL(blob);
        var a = element('a', {href: url, download: fileName()});
        a.style.display = 'none';
        document.body.appendChild(a);
        a.click();
        setTimeout(function () {
            URL.revokeObjectURL(url);
            a.parentNode.removeChild(a);
        }, 1000);
        unsaved = 0;
        refresh();
    }

    window.addEventListener('beforeunload', function (e) {
        if (unsaved > 0) {
            e.preventDefault();
            e.returnValue = '';
        }
    });

    // ----- start ------------------------------------------------------------------------

    document.body.insertBefore(toolbar, document.body.firstChild);
    each('td[data-acc]', accCell);
    var preferred = load(STORE_LANG);
    lang = LANGUAGES.indexOf(preferred) >= 0 ? preferred : primary(data.locale || document.documentElement.lang);
    langSelect.value = lang;
    render();
    checkChain().then(function (i) {
        brokenAt = i;
        refresh();
    });
}());
