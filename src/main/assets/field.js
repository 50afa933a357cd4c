// Injected by FieldActivity on the trusted Fieldline pages. It gives the native shell what it calls
// on the page: window.brivenoField. Running it again on the same document keeps the first copy.
(() => {
  if (window.brivenoField) return;

  // The signed-in account as the web app's own /api/v1/me reports it: undefined until known,
  // an empty account once signed out.
  let session;
  let asked = 0;
  function refreshSession() {
    if (Date.now() - asked < 4000) return;
    asked = Date.now();
    fetch('/api/v1/me', { credentials: 'same-origin', headers: { Accept: 'application/json' } })
      .then((response) => {
        if (response.status === 401 || response.status === 403) {
          session = { account: '' };
          return;
        }
        if (!response.ok) return;
        return response.json().then((me) => {
          session = {
            account: me.username || '',
            role: me.role || '',
            assignment: me.phone_assignment || '',
            language: me.language || '',
          };
        });
      })
      .catch(() => {});
  }

  // An export waiting to be saved: its name, type and bytes, one character per byte.
  let pending = null;

  // Reads a blob: or data: link synchronously, so the export link keeps the user's gesture.
  function readBytes(href) {
    const request = new XMLHttpRequest();
    request.open('GET', href, false);
    request.overrideMimeType('text/plain; charset=x-user-defined');
    request.send();
    const text = request.responseText;
    let bytes = '';
    for (let i = 0; i < text.length; i += 1) bytes += String.fromCharCode(text.charCodeAt(i) & 0xff);
    return { bytes, type: request.getResponseHeader('Content-Type') || '' };
  }

  document.addEventListener('click', (event) => {
    const link = event.target instanceof Element ? event.target.closest('a[download]') : null;
    if (!link || !/^(blob|data):/.test(link.href)) return;
    event.preventDefault();
    try {
      const read = readBytes(link.href);
      pending = { name: link.getAttribute('download') || 'fieldline-export', type: read.type, bytes: read.bytes };
      location.href = 'briveno-field://export';
    } catch (error) {
      pending = null;
    }
  }, true);

  window.brivenoField = {
    // What the tick asks: the signed-in account, role, phone assignment and language.
    session() {
      refreshSession();
      return session;
    },
    // A text from the native file chooser, handed on to the web app as an event.
    attachment(text) {
      document.dispatchEvent(new CustomEvent('briveno-attachment', { detail: text }));
    },
    // [name, type, byte length] of the waiting export, or null.
    downloadInfo() {
      return pending ? [pending.name, pending.type, pending.bytes.length] : null;
    },
    downloadChunk(offset) {
      return pending ? pending.bytes.substr(offset, 49152) : null;
    },
    clearDownload() {
      pending = null;
    },
    // Opens the messages view; false while nobody is signed in, so the request stays pending.
    openInbox() {
      if (!session || !session.account) return false;
      location.hash = 'messages';
      return true;
    },
    // Closes the topmost open dialog; false lets Android go back.
    back() {
      const dialogs = document.querySelectorAll('dialog[open]');
      if (!dialogs.length) return false;
      dialogs[dialogs.length - 1].close();
      return true;
    },
  };
  refreshSession();
})();
