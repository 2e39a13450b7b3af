// Part of the S3 replacement (see start.sh): runs npm s3rver and, as S3 does, decodes request bodies sent with
// aws-chunked SigV4 streaming (the Android S3 client sends every PutObject so), which s3rver 3.7.1 would store
// with their chunk framing. Usage: node serve.js <s3rver module dir> <data dir> <address> <port> <bucket>
'use strict';
const [, , moduleDir, directory, address, port, bucket] = process.argv;
const S3rver = require(moduleDir);
const { Transform } = require('stream');

// "<hex size>;chunk-signature=<sig>\r\n<data>\r\n" ... "0;chunk-signature=<sig>\r\n\r\n" -> the data alone.
function awsChunkedDecoder() {
  let buf = Buffer.alloc(0);
  let left = -1; // bytes of the current chunk still to pass; -1 while a chunk header is awaited
  return new Transform({
    transform(data, _enc, done) {
      buf = Buffer.concat([buf, data]);
      for (;;) {
        if (left < 0) {
          const eol = buf.indexOf('\r\n');
          if (eol < 0) break;
          left = parseInt(buf.slice(0, eol).toString().split(';')[0], 16);
          buf = buf.slice(eol + 2);
          if (left === 0) { buf = Buffer.alloc(0); break; }
        }
        if (left > 0) {
          const n = Math.min(left, buf.length);
          if (n === 0) break;
          this.push(buf.slice(0, n));
          buf = buf.slice(n);
          left -= n;
        }
        if (left === 0) {
          if (buf.length < 2) break;
          buf = buf.slice(2);
          left = -1;
        }
      }
      done();
    },
  });
}

const server = new S3rver({ directory, address, port: Number(port), silent: true, configureBuckets: [{ name: bucket }] });
server.middleware.unshift(async (ctx, next) => {
  if (String(ctx.get('x-amz-content-sha256')).startsWith('STREAMING-')) {
    const decodedLength = ctx.get('x-amz-decoded-content-length');
    ctx.req = ctx.req.pipe(awsChunkedDecoder());
    if (decodedLength) ctx.request.headers['content-length'] = decodedLength;
    const encoding = ctx.get('content-encoding').split(',').map(s => s.trim()).filter(s => s && s !== 'aws-chunked');
    if (encoding.length) ctx.request.headers['content-encoding'] = encoding.join(','); else delete ctx.request.headers['content-encoding'];
  }
  await next();
});
server.run().catch(err => { console.error(err); process.exit(1); });
