// Stand-in for the deltaDNA SDK (analytics, Engage and push), which is not served here and whose
// servers these machines can't reach; see DDNA.
package com.deltadna.android.sdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * What a recorded event triggers: the game parameters of its event-triggered campaign, if any.
 */
public class EventAction {

    private final Event event;
    private final JSONObject parameters;
    private final List<EventActionHandler> handlers = new ArrayList<>();
    private final List<EventActionEvaluateCompleteHandler> completeHandlers = new ArrayList<>();

    EventAction(Event event, JSONObject parameters) {
        this.event = event;
        this.parameters = parameters;
    }

    public EventAction add(EventActionHandler handler) {
        handlers.add(handler);
        return this;
    }

    public EventAction addEvaluateCompleteHandler(EventActionEvaluateCompleteHandler handler) {
        completeHandlers.add(handler);
        return this;
    }

    public void run() {
        if (parameters != null) {
            for (EventActionHandler handler : handlers) {
                handler.handle(parameters);
            }
        }
        for (EventActionEvaluateCompleteHandler handler : completeHandlers) {
            handler.onComplete(event);
        }
    }
}
