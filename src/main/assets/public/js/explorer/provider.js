// The dApp provider, injected at document start into every page of the in-app browser. Each
// request goes to the app on the inolahProvider channel as {id, method, params}; the app answers
// with {type: "reply", id, result | error} and sends {type: "event", event, data}.
(function () {
  var channel = window.inolahProvider;
  if (!channel) return;
  var next = 1;
  var pending = {};
  var listeners = {};

  channel.addEventListener('message', function (e) {
    var msg;
    try { msg = JSON.parse(e.data); } catch (err) { return; }
    if (msg.type === 'reply' && pending[msg.id]) {
      var p = pending[msg.id];
      delete pending[msg.id];
      if (msg.error !== undefined) p.reject(msg.error);
      else p.resolve(msg.result);
    } else if (msg.type === 'event') {
      (listeners[msg.event] || []).slice().forEach(function (fn) { fn(msg.data); });
    }
  });

  window.ethereum = {
    request: function (args) {
      return new Promise(function (resolve, reject) {
        var id = next++;
        pending[id] = { resolve: resolve, reject: reject };
        channel.postMessage(JSON.stringify({ id: id, method: args.method, params: args.params }));
      });
    },
    on: function (event, fn) {
      (listeners[event] = listeners[event] || []).push(fn);
      return this;
    },
    removeListener: function (event, fn) {
      listeners[event] = (listeners[event] || []).filter(function (f) { return f !== fn; });
      return this;
    }
  };
})();
