package app.net;

/**
 * Receives the replies to the requests it sent through ConnectionManager.dispatch, one frame per
 * call, in order.
 */
public interface ResponseListener {
  /** Returns 0 when handled, -2 on an unexpected status and -3 when the data could not be used. */
  int onResponse(PacketReader reader) throws Exception;

  /** Called when the request could not be carried out (code -1). */
  void onError(int code);
}
