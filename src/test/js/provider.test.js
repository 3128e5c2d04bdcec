// Runs the dApp provider in a page whose inolahProvider channel is played by the test.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const vm = require('node:vm');
const path = require('node:path');

const source = fs.readFileSync(path.join(__dirname, '../../main/assets/public/js/explorer/provider.js'), 'utf8');

test('requests are posted and settled by replies; events reach their listeners', async () => {
  const channel = new EventTarget();
  channel.sent = [];
  channel.postMessage = (m) => channel.sent.push(JSON.parse(m));
  const page = { inolahProvider: channel };
  page.window = page;
  vm.runInNewContext(source, page);
  const answer = (msg) => channel.dispatchEvent(new MessageEvent('message', { data: JSON.stringify(msg) }));

  const chain = page.ethereum.request({ method: 'eth_chainId' });
  const accounts = page.ethereum.request({ method: 'eth_accounts', params: [] });
  assert.deepStrictEqual(channel.sent, [{ id: 1, method: 'eth_chainId' }, { id: 2, method: 'eth_accounts', params: [] }]);
  answer({ type: 'reply', id: 2, error: { code: 4001 } });
  answer({ type: 'reply', id: 1, result: '0x1' });
  assert.strictEqual(await chain, '0x1');
  await assert.rejects(accounts, (e) => e.code === 4001);

  const seen = [];
  const onChain = (d) => seen.push(d);
  page.ethereum.on('chainChanged', onChain);
  answer({ type: 'event', event: 'chainChanged', data: '0x2' });
  page.ethereum.removeListener('chainChanged', onChain);
  answer({ type: 'event', event: 'chainChanged', data: '0x3' });
  channel.dispatchEvent(new MessageEvent('message', { data: 'not json' }));
  assert.deepStrictEqual(seen, ['0x2']);
});
