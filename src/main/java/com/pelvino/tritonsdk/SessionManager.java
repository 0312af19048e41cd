/*
 * Keeps process-wide static registries of call sessions, media entries, resent-file records and
 * peers, and answers lookups over them. Session lookups strip everything from the first
 * underscore, so "abc_1" finds the session "abc". Sessions and entries each have their own
 * ReentrantLock, taken in try/finally around every loop over that list. The create-or-get helpers
 * search first and add only when nothing matched.
 */
package com.pelvino.tritonsdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class SessionManager {

  static public boolean isEnabled() {
    return true;
  }

  static private final String TAG = "at";
  /**
   * Guards sessions; entryLock plays the same role for entries.
   */
  static private final ReentrantLock sessionLock = new ReentrantLock();
  static private final List<CallSession> sessions = new ArrayList<>();

  static private final ReentrantLock entryLock = new ReentrantLock();
  static private final List<MediaItem> entries = new ArrayList<>();

  /**
   * Maps a file id to a pair holding the sender and a chain of receivers joined by "->".
   */
  static private final HashMap<String, MocaCommon.StringPair> resendFiles = new HashMap<>();

  static private final List<BoardItem> peers = new ArrayList<>();

  public static boolean hasUnderscore(final String sessionId) {
    return sessionId.contains("_");
  }

  /**
   * True only for an incoming session whose base id matches. For "abc_2" only "abc" is compared. A
   * null or empty id returns false without taking the lock.
   */
  static public boolean isActiveSession(String sessionId) {
    if (!TextUtils.isEmpty(sessionId)) {
      if (hasUnderscore(sessionId)) {
        final String[] parts = sessionId.split("_");
        sessionId = parts[0];
      }
      sessionLock.lock();

      try {
        for (int i = 0; i < sessions.size(); i++) {
          final CallSession session = sessions.get(i);
          if (session.isIncoming() && session.getSessionId().equals(sessionId)) {
            return true;
          }
        }
      } finally {
        sessionLock.unlock();
      }
      return false;
    }
    return false;
  }

  /**
   * An existing session with the same base id is returned untouched, so the incoming flag and
   * account details apply only on first creation.
   */
  private static CallSession getOrCreateSession(final String sessionId, final boolean incomed,
      final String accountAddress, final String accountAvatarUrl, final String callType) {
    CallSession session = findSession(sessionId);
    if (session == null) {
      session = new CallSession(sessionId, accountAddress, accountAvatarUrl, callType);
      session.setIncoming(incomed);
      sessionLock.lock();
      try {
        sessions.add(session);
      } finally {
        sessionLock.unlock();
      }
    }
    return session;
  }

  static public void recordResendFile(final String receiver, final String fileId,
      final String sender) {
    // A second record for the same file id extends the chain. Sender S sending to A and then to B
    // leaves first as S and second as "A->B".
    MocaCommon.StringPair pair = resendFiles.get(fileId);
    if (pair != null) {
      pair.second += "->" + receiver;
    } else {
      pair = new MocaCommon.StringPair(sender, receiver);
    }
    resendFiles.put(fileId, pair);
  }

  static public void removeResendFile(final String senderFileId) {
    // First tries senderFileId as a map key. If that is absent, it scans for a pair whose sender
    // equals it and removes the first one found.
    MocaCommon.StringPair info2 = resendFiles.remove(senderFileId);
    if (info2 == null) {
      for (final String key : resendFiles.keySet()) {
        info2 = resendFiles.get(key);
        if (info2 != null && info2.first != null && info2.first.equals(senderFileId)) {
          Logger2.logInfo(TAG, "removeResendFile fileId:" + senderFileId + ", info2:"
              + info2);
          resendFiles.remove(key);
          return;
        }
      }
    }
    Logger2.logInfo(TAG, "removeResendFile not found. size:" + resendFiles.size() + ", fileId:"
        + senderFileId);
  }

  /**
   * Matches the exact session id, with no underscore stripping unlike findSession, plus the
   * thumbnail flag. Each id and flag combination holds at most one entry because putEntry
   * replaces.
   */
  static public MediaItem findEntry(final String sessionId, final boolean isThumbnail) {
    entryLock.lock();
    try {
      for (int i = 0; i < entries.size(); i++) {
        final MediaItem entry = entries.get(i);
        if (entry.getSessionId().equals(sessionId) && entry.isThumbnail() == isThumbnail) {
          return entry;
        }
      }
    } finally {
      entryLock.unlock();
    }
    return null;
  }

  /**
   * Uses the same suffix stripping as isActiveSession but ignores direction. An empty or null id
   * returns null without locking.
   */
  static public CallSession findSession(String sessionId) {
    if (!TextUtils.isEmpty(sessionId)) {
      if (hasUnderscore(sessionId)) {
        final String[] parts = sessionId.split("_");
        sessionId = parts[0];
      }
      sessionLock.lock();
      try {
        for (int i = 0; i < sessions.size(); i++) {
          final CallSession session = sessions.get(i);
          if (session.getSessionId().equals(sessionId)) {
            return session;
          }
        }
      } finally {
        sessionLock.unlock();
      }
      return null;
    }
    return null;
  }

  /**
   * Returns the id of the first PreInit session in list order, or null when none is in that state.
   */
  static public String getPreInitSessionId() {
    String sessionId = null;
    sessionLock.lock();
    try {
      for (int i = 0; i < sessions.size(); i++) {
        final CallSession session = sessions.get(i);
        if (session.getState() == CallState.PreInit) {
          sessionId = session.getSessionId();
          break;
        }
      }
    } finally {
      sessionLock.unlock();
    }
    return sessionId;
  }

  static public BoardItem findPeer(String deviceId, String fileShapeId) {
    // Needs at least one non-empty id; the matching itself is left to BoardItem.matchesId.
    if (!TextUtils.isEmpty(deviceId) || !TextUtils.isEmpty(fileShapeId)) {
      for (int i = 0; i < peers.size(); i++) {
        final BoardItem item = peers.get(i);
        if (item.matchesId(deviceId, fileShapeId)) {
          return item;
        }
      }
    }
    return null;
  }

  static public BoardItem getOrCreatePeer(final String deviceId, final String fileShapeId,
      final String label, final String detail) {
    // deviceId is required here, while findPeer accepts a lookup by shape id alone. A new peer
    // gets the shape id after construction.
    if (TextUtils.isEmpty(deviceId)) {
      return null;
    }
    BoardItem item = findPeer(deviceId, fileShapeId);
    if (item == null) {
      item = new BoardItem(deviceId, label, detail, true);
      item.setShapeId(fileShapeId);
      peers.add(item);
    }
    return item;
  }

  static public List<String> getSessionIds() {
    // Ids are copied into a fresh list under the lock, so callers can iterate the result without
    // holding it.
    final List<String> results = new ArrayList<>();
    sessionLock.lock();
    try {
      for (int i = 0; i < sessions.size(); i++) {
        final CallSession session = sessions.get(i);
        results.add(session.getSessionId());
      }
    } finally {
      sessionLock.unlock();
    }
    return results;
  }

  static public int getSessionCount() {
    return sessions.size();
  }

  static public boolean isAllSessionsReady() {
    return isSessionReady(null);
  }

  /**
   * An empty registry counts as ready. Otherwise the first unsettled session decides, and later
   * sessions are not checked. It is ready if its transfer state is "MO2ACCEPT", or if it is the
   * PreInit session named by preInitId; anything else is not ready. With a null preInitId only the
   * transfer rule can excuse an unsettled session.
   */
  static public boolean isSessionReady(final String preInitId) {
    boolean isReady = true;
    sessionLock.lock();
    try {
      if (sessions.size() != 0) {
        for (int i = 0; i < sessions.size(); i++) {
          final CallSession session = sessions.get(i);
          if (!session.isSettled()) {
            if (session.transferInfo != null && session.transferInfo.transferState.equals("MO2ACCEPT")
                || preInitId != null && session.getState() == CallState.PreInit && preInitId.equals(
                session.getSessionId())) {
              isReady = true;
              break;
            } else {
              isReady = false;
              break;
            }
          }
        }
      }
    } finally {
      sessionLock.unlock();
    }
    return isReady;
  }

  static public boolean hasSessions() {
    return SessionManager.sessions.size() != 0;
  }

  /**
   * Returns the stream item's text as the name. It falls back to "Host" when either the session or
   * the stream is unknown.
   */
  public static String getParticipantName(final String sessionId, final String streamId) {
    final CallSession session = findSession(sessionId);
    if (session == null) return "Host";

    final MocaCommon.ChatItem item = session.findStream(streamId);
    if (item != null) return item.text;

    return "Host";
  }

  /**
   * An entry with the same session id and thumbnail flag is replaced in place, keeping its
   * position; otherwise the new entry is appended.
   */
  static public void putEntry(final MediaItem entry) {
    entryLock.lock();
    try {
      boolean entryAdded = false;
      for (int i = 0; i < entries.size(); i++) {
        final MediaItem currentItem = entries.get(i);
        if (currentItem.getSessionId().equals(entry.getSessionId())
            && currentItem.isThumbnail() == entry.isThumbnail()) {
          entries.set(i, entry);
          entryAdded = true;
          break;
        }
      }
      if (!entryAdded) {
        entries.add(entry);
        entries.size();
      }
    } finally {
      entryLock.unlock();
    }
  }

  static public CallSession createSendRecvSession(final String sessionId, final String address,
      final String avatarUrl) {
    return getOrCreateSession(sessionId, false, address, avatarUrl, "sendrecv");
  }

  static public CallSession createVideoSession(final String sessionId, final List<String> ids,
      String callType) {
    // A callType of "recvonly" or "sendrecv" becomes the direction, and callType is reset to
    // "video". For example, "sendrecv" gives direction "sendrecv" with type "video"; any other
    // callType keeps direction "recvonly".
    String direction = "recvonly";
    if (callType.equals("recvonly") || callType.equals("sendrecv")) {
      direction = callType;
      callType = "video";
    }
    final CallSession session = getOrCreateSession(sessionId, true, null, callType,
        direction);
    // Participants are added only when ids is non-empty, and this also applies to an already
    // existing session.
    if (ids != null && ids.size() != 0) {
      session.addParticipants(ids);
    }
    return session;
  }

  static public void removeEntry(final String sourceId, final String sessionId,
      final boolean isThumbnail) {
    entryLock.lock();
    try {
      // Removes at most one entry, the first matching the session id and thumbnail flag.
      for (int i = 0; i < entries.size(); i++) {
        final MediaItem item = entries.get(i);
        if (item.getSessionId().equals(sessionId) && item.isThumbnail() == isThumbnail) {
          entries.remove(i);
          break;
        }
      }
    } finally {
      entryLock.unlock();
    }
  }

  static public void removeSession(final String sessionId) {
    sessionLock.lock();
    try {
      // Compares the exact id without underscore stripping, so "abc_1" does not remove "abc". Only
      // the first match is removed.
      for (int i = 0; i < sessions.size(); i++) {
        final CallSession session = sessions.get(i);
        if (session.getSessionId().equals(sessionId)) {
          sessions.remove(session);
          break;
        }
      }
    } finally {
      sessionLock.unlock();
    }
  }
}
