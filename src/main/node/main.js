// The plug-in's Node.js half: the script that the app passes to Start.
// It serves the command pipe at argv[2] (JS to run) and the message pipe at MSG_PIPE (messages for parent).
const fs = require('fs');
const net = require('net');
const vm = require('vm');

global.require = require;  // for code that Exec runs; Start's p2 sets NODE_PATH

let plugin = null;  // the plug-in's latest connection on the message pipe
global.parent = {
  onMessage(msg) {},  // user code replaces it
  send(msg) { plugin.write(String(msg)); },
};

let listening = 0;
function serve(path, handle) {
  try { fs.unlinkSync(path); } catch (e) {}  // a stale socket file
  return net.createServer((socket) => socket.on('data', (data) => {
    try { handle(String(data)); } catch (e) { console.error(String(e)); }
  })).listen(path, () => ++listening === 2 && console.log('_READY_'));
}

serve(process.argv[2], (js) => {
  vm.runInThisContext(js);
  console.log('_DONE_');
});

serve(process.env.MSG_PIPE, (msg) => {
  if (msg.startsWith('_OPEN_')) {
    msg = msg.slice('_OPEN_'.length);
    if (!msg) return;
  }
  parent.onMessage(msg);
  console.log('_DONE_');
}).on('connection', (socket) => { plugin = socket; });
