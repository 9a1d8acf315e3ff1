/*
 * Routes all network traffic through one worker thread: game code calls dispatch, run posts the
 * head request and splits its reply into frames, and handleResponses delivers those frames on the
 * game loop's thread. Within this class, the two vectors and busy are changed only under this
 * object's lock, but listeners are called outside it. generation lets reset cut off a request
 * already being posted, and tries counts connection failures and listener exceptions alike against
 * maxTries.
 */
package game.client.net;

import app.net.PacketReader;
import app.net.PacketWriter;
import app.net.ResponseListener;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The one connection to the game server. dispatch queues a request in pendingRequests; a worker
 * thread posts the requests one at a time over HTTP, one connection each, and splits every reply
 * into frames (int32 length, then u8 command, u8 status and the fields). Each frame is queued in
 * pendingResponses with the listener that sent the request, and handleResponses, called once per
 * frame by the game loop, hands them out in order. A request stays at the head of pendingRequests
 * until its reply is in, so an empty pendingRequests means nothing is queued or on the way.
 */
public class ConnectionManager implements Runnable {
  public Vector pendingRequests;
  public Vector pendingResponses;
  private static ConnectionManager instance = null;
  /** A failed request, or one whose reply made the listener throw, is sent again up to 3 times in all. */
  private static int maxTries = 3;
  private String url;
  private String host;
  private String path;
  /** 0 posts to url directly; 1 posts to the WAP gateway with host as X-Online-Host. */
  private int mode;
  private boolean busy;
  /** Raised by reset, so a reply to a request sent before the reset is dropped. */
  private volatile int generation;

  /** One queued request. */
  private static class Request {
    PacketWriter packet;
    ResponseListener listener;
    int tries;
  }

  private ConnectionManager() {
    this.pendingRequests = new Vector();
    this.pendingResponses = new Vector();
    this.mode = 0;
    this.busy = false;
    this.generation = 0;
    // The worker starts as soon as the single instance is created and waits until dispatch adds a
    // request.
    new Thread(this).start();
  }

  public static ConnectionManager getInstance() {
    if (instance == null)
      instance = new ConnectionManager();
    return instance;
  }

  public void setUrl(String url, int mode) {
    this.url = url;
    this.mode = mode;
  }

  /**
   * Mode 1 uses these values, while setUrl supplies the address for mode 0; whichever of the two
   * is called last sets the mode.
   */
  public void setServer(String hostPort, String path, int mode) {
    this.host = hostPort;
    this.path = path;
    this.mode = mode;
  }

  /** Drops every queued request and reply, and the reply of the request on the way. */
  public synchronized void reset() {
    // The worker compares this counter with the value it saved, so it stops retrying and discards
    // the reply of the request already in flight.
    this.generation++;
    this.pendingRequests.removeAllElements();
    this.pendingResponses.removeAllElements();
  }

  public synchronized boolean isIdle() {
    // busy covers the time while the worker posts and splits a reply, so idle means nothing is
    // queued, on the way or waiting for delivery.
    return (!this.busy) && (this.pendingRequests.size() == 0) && (this.pendingResponses.size() == 0);
  }

  public synchronized void dispatch(PacketWriter packet, ResponseListener listener) {
    Request request = new Request();
    request.packet = packet;
    request.listener = listener;
    this.pendingRequests.addElement(request);
    notifyAll();
  }

  /**
   * Hands every reply frame that has come in to its listener, and reports failed requests through
   * the listener's onError. Runs on the caller's thread, the game loop.
   */
  public void handleResponses() {
    while (true) {
      Object[] response;
      synchronized (this) {
        if (this.pendingResponses.size() == 0)
          return;
        // The entry is removed under the lock but handled outside it, so a listener can call
        // dispatch without blocking on this object.
        response = (Object[])this.pendingResponses.elementAt(0);
        this.pendingResponses.removeElementAt(0);
      }
      Request request = (Request)response[1];
      // A null reader marks a request that failed to send, or a reply with a bad frame length.
      if (response[0] == null) {
        request.listener.onError(-1);
        continue;
      }
      try {
        request.listener.onResponse((PacketReader)response[0]);
      } catch (Exception e) {
        System.out.println("Response error: " + e);
        // A listener exception counts as a try, and the request goes back to the head so it is
        // sent before later ones. A reply that throws every time is posted three times, and
        // onError follows the third exception.
        request.tries++;
        if (request.tries < maxTries) {
          synchronized (this) {
            this.pendingRequests.insertElementAt(request, 0);
            notifyAll();
          }
        } else {
          request.listener.onError(-1);
        }
      }
    }
  }

  public void run() {
    while (true) {
      Request request;
      int sent;
      synchronized (this) {
        while (this.pendingRequests.size() == 0) {
          try {
            wait();
          } catch (InterruptedException ignored) {
          }
        }
        // The request is read but not removed, so it stays at the head until its reply is split
        // below, and the generation is saved for the reset check.
        request = (Request)this.pendingRequests.elementAt(0);
        sent = this.generation;
        this.busy = true;
      }
      byte[] reply = null;
      // Posts again at once while the generation is unchanged. Each failure adds a try, so a
      // request with tries at 2 gets only one more post.
      while (reply == null && sent == this.generation) {
        try {
          reply = post(request.packet.toByteArray());
        } catch (Exception e) {
          System.out.println("Connection error: " + e);
          request.tries++;
          if (request.tries >= maxTries)
            break;
        }
      }
      synchronized (this) {
        // If reset ran in the meantime, both the request and its reply are dropped here; busy is
        // cleared either way.
        if (sent == this.generation) {
          this.pendingRequests.removeElement(request);
          if (reply == null) {
            this.pendingResponses.addElement(new Object[] { null, request });
          } else {
            // Splits the reply into length-prefixed frames, so 00 00 00 02 a b 00 00 00 01 c gives
            // the frames ab and c. A length beyond the bytes left queues one error entry and stops
            // the split, and fewer than 4 trailing bytes are ignored.
            int pos = 0;
            while (pos + 4 <= reply.length) {
              // The big-endian int32 is assembled by hand, and & 0xff keeps each byte's sign from
              // spreading into the higher bits.
              int length = ((reply[pos] & 0xff) << 24) | ((reply[pos + 1] & 0xff) << 16) | ((reply[pos + 2] & 0xff) << 8) | (reply[pos + 3] & 0xff);
              pos += 4;
              if (length < 0 || length > reply.length - pos) {
                this.pendingResponses.addElement(new Object[] { null, request });
                break;
              }
              byte[] frame = new byte[length];
              System.arraycopy(reply, pos, frame, 0, length);
              pos += length;
              this.pendingResponses.addElement(new Object[] { new PacketReader(frame), request });
            }
          }
        }
        this.busy = false;
      }
    }
  }

  /**
   * Sends one body as an HTTP POST on a new connection and returns the whole response body. Any
   * I/O failure is thrown to run, which counts it as a try, and finally closes the stream and the
   * connection on both paths.
   */
  private byte[] post(byte[] body) throws Exception {
    HttpConnection connection = null;
    DataInputStream in = null;
    try {
      if (this.mode == 1) {
        // route through the WAP gateway proxy
        connection = (HttpConnection)Connector.open("http://10.0.0.172:80" + this.path, 3, true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Accept", "*/*");
        connection.setRequestProperty("X-Online-Host", this.host);
      } else {
        // 3 is Connector.READ_WRITE, and true asks for timeout exceptions, the same as in the
        // gateway branch.
        connection = (HttpConnection)Connector.open(this.url, 3, true);
        connection.setRequestMethod("POST");
      }
      DataOutputStream out = connection.openDataOutputStream();
      out.write(body);
      out.close();
      in = connection.openDataInputStream();
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      byte[] chunk = new byte[1024];
      int count;
      // Reads in 1 KB chunks until the end of the stream, so the reply length does not need to be
      // known in advance.
      while ((count = in.read(chunk)) != -1)
        buffer.write(chunk, 0, count);
      return buffer.toByteArray();
    } finally {
      if (in != null)
        in.close();
      if (connection != null)
        connection.close();
    }
  }
}
