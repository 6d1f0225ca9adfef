// Stand-in for the Ellevik realtime gateway: a Socket.IO server on loopback.
// Rooms are sessions: `session:join` {sessionId} and `player_join` {room_id} put the socket in one
// (a `session:join` is passed on to the room's other sockets),
// `session:leave` {sessionId} takes it out. `message` goes to the other sockets of its room as `message`;
// `sdk_message` goes to the other sockets of its session as `game_update`, with targetPackage = fromApp.
// Nothing else is answered.
const http = require('http');
const { Server } = require('socket.io');

const port = Number(process.env.PORT || 3917);
const server = http.createServer();
const io = new Server(server);

// The room named by the payload, else the rooms the socket has joined.
function roomsOf(socket, data, key) {
  const named = data && typeof data === 'object' ? data[key] || data.room_id : undefined;
  if (named) return [String(named)];
  return [...socket.rooms].filter((room) => room !== socket.id);
}

io.on('connection', (socket) => {
  socket.on('session:join', (data) => {
    if (!data || !data.sessionId) return;
    socket.join(String(data.sessionId));
    socket.to(String(data.sessionId)).emit('session:join', data);
  });
  socket.on('player_join', (data) => {
    if (data && data.room_id) socket.join(String(data.room_id));
  });
  socket.on('session:leave', (data) => {
    if (data && data.sessionId) socket.leave(String(data.sessionId));
  });
  socket.on('message', (data) => {
    const rooms = roomsOf(socket, data, 'sessionId');
    if (rooms.length) socket.to(rooms).emit('message', data);
  });
  socket.on('sdk_message', (data) => {
    const rooms = roomsOf(socket, data, 'sessionId');
    if (rooms.length) socket.to(rooms).emit('game_update', { ...data, targetPackage: data && data.fromApp });
  });
});

server.listen(port, '127.0.0.1', () => console.log(`socket stand-in listening on 127.0.0.1:${port}`));
