/*
 * Keeps one process-wide list of sessions, reached through getInstance, and treats the last entry
 * as the current session that new events join. currentSession and addNamedEvent start a session
 * when the list is empty, so their callers need not check first. The other helpers work on the
 * last session as it is.
 */
package com.syrira.syriraSDK.analytics.session;

import java.util.ArrayList;
import java.util.List;

import com.syrira.syriraSDK.session.model.Event;
import com.syrira.syriraSDK.session.model.Session;
import com.syrira.syriraSDK.utils.log.Logger2;

public final class SessionManager {

    public List<Session> sessions = new ArrayList<>();

    private static SessionManager instance;

    /**
     * Returns -1 for a null or empty list, and callers compare with -1 before indexing.
     */
    public final int lastIndex() {
        if (sessions == null || sessions.isEmpty())
            return -1;
        return sessions.size() - 1;
    }

    public final Event currentSessionEvent() {
        try {
            // On an empty list, get(-1) throws and is caught. That case and a last session that is
            // not in the foreground both return a new blank Event.
            if (sessions.get(lastIndex()).isForeground()) {
                return sessions.get(lastIndex()).getLastEvent();
            }
        } catch (IndexOutOfBoundsException e) {
            Logger2.debug("Exception : " + e.getMessage());
        }
        return new Event();
    }

    public final void updateSessionDuration() {
        if (lastIndex() != -1) {
            Session session = sessions.get(lastIndex());
            session.time = System.currentTimeMillis() - session.timestamp;
        }
    }

    public final Event findBackgroundEvent() {
        // Needs at least one session, because on an empty list get(-1) throws and nothing here
        // catches it. Returns the last event of a background session, else the newest LOY_VIEW_BG
        // event of the last session, else null.
        if (sessions.get(lastIndex()).isBackground()) {
            return sessions.get(lastIndex()).getLastEvent();
        } else {
            List<Event> events = sessions.get(lastIndex()).events;
            for (int i = events.size() - 1; i >= 0; i--) {
                final Event event = events.get(i);
                if (event.type.equals("LOY_VIEW_BG")) {
                    return event;
                }
            }
        }
        return null;
    }

    public final void clearSessions() {
        sessions.clear();
    }

    public final Session currentSession() {
        try {
            if (lastIndex() == -1)
                startSession();
            return sessions.get(lastIndex());
        } catch (IndexOutOfBoundsException e) {
            Logger2.debug("Exception : " + e.getMessage());
            return sessions.get(lastIndex());
        }
    }

    public static SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    public final void startSession() {
        sessions.add(new Session());
    }

    public final void addNamedEvent(String type, String source) {
        try {
            if (lastIndex() == -1)
                startSession();
            Event event = new Event(type, source);
            sessions.get(lastIndex()).addEvent(event);
        } catch (IndexOutOfBoundsException e) {
            Logger2.debug("Exception : " + e.getMessage());
        }
    }

    public final void addEvent(Event event) {
        try {
            // The event is flagged before the lookup. With no session it stays flagged but is
            // dropped, since this method starts no session.
            event.flagged = true;
            sessions.get(lastIndex()).addEvent(event);
        } catch (IndexOutOfBoundsException e) {
            Logger2.debug("Exception : " + e.getMessage());
        }
    }

}
