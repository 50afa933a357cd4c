// The page side of the "briveno-week-v1" message port that WeekBridge opens. The native side posts
// the port with that message; each request carries a token and is answered as {token, ok}.
// Running it again on the same document keeps the first copy, which takes each new port.
(() => {
  if (window.brivenoWeek) return;
  const waiting = new Map();
  let port = null;

  window.addEventListener('message', (event) => {
    if (event.data !== 'briveno-week-v1' || !event.ports || !event.ports[0]) return;
    // A new install replaces the port; requests still waiting on the old one fail.
    waiting.forEach((resolve) => resolve(false));
    waiting.clear();
    port = event.ports[0];
    port.onmessage = (reply) => {
      let answer;
      try { answer = JSON.parse(reply.data); } catch (error) { return; }
      const resolve = waiting.get(answer.token);
      if (!resolve) return;
      waiting.delete(answer.token);
      resolve(answer.ok === true);
    };
  });

  function send(message) {
    if (!port) return Promise.resolve(false);
    const token = crypto.randomUUID();
    return new Promise((resolve) => {
      waiting.set(token, resolve);
      port.postMessage(JSON.stringify({ ...message, token }));
    });
  }

  window.brivenoWeek = {
    // Whether the stored week belongs to this account and role; the app may then open the job.
    open: (account, role, job) => send({ open: true, account, role, job: job || '' }),
    // Queues one edit of a stored job: kind is "work", "status" or "edit", before and after name
    // the same fields.
    change: (account, role, job, kind, before, after) =>
      send({ account, role, job, kind, before, after }),
  };
})();
