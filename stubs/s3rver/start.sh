#!/usr/bin/env bash
# Replaces S3 for this project: installs npm s3rver@3.7.1 under target/s3rver and starts it on loopback
# with the bucket that the IM server replacement (stubs/server/java/imstub) puts in its upload tickets.
# Usage: bash stubs/s3rver/start.sh            (foreground)
#        bash stubs/s3rver/start.sh --background   (returns once it answers; pid in target/s3rver/pid)
# Settings (the IM server replacement reads the same ones): IM_S3_PORT (4568), IM_S3_BUCKET (im-media).
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/../.." && pwd)
DIR=${S3RVER_DIR:-$ROOT/target/s3rver}
PORT=${IM_S3_PORT:-4568}
BUCKET=${IM_S3_BUCKET:-im-media}
mkdir -p "$DIR/data"
if [ ! -x "$DIR/node_modules/.bin/s3rver" ]; then
  npm install --prefix "$DIR" --no-save --no-audit --no-fund --loglevel=error s3rver@3.7.1 >&2
fi
# serve.js runs s3rver and decodes aws-chunked request bodies (the Android S3 client sends PutObject so)
CMD=(node "$ROOT/stubs/s3rver/serve.js" "$DIR/node_modules/s3rver" "$DIR/data" 127.0.0.1 "$PORT" "$BUCKET")
if [ "${1:-}" != "--background" ]; then exec "${CMD[@]}"; fi
nohup "${CMD[@]}" > "$DIR/s3rver.log" 2>&1 &
echo $! > "$DIR/pid"
for _ in $(seq 1 50); do
  if curl -s -o /dev/null "http://127.0.0.1:$PORT/$BUCKET"; then echo "s3rver on http://127.0.0.1:$PORT bucket $BUCKET (pid $(cat "$DIR/pid"))"; exit 0; fi
  sleep 0.2
done
echo "s3rver did not start; see $DIR/s3rver.log" >&2
exit 1
