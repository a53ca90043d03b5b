/*
 * Holds a fixed record of a search: its errors, request, response, id and session id. All of them
 * are set once in the constructor and returned unchanged by the DralefenSearch getters.
 */
package it.dralefen.sdk.internal;

import it.dralefen.sdk.exception.DralefenError;
import it.dralefen.sdk.helpers.DralefenSearch;
import it.dralefen.sdk.helpers.DralefenSearchRequestInterface;

import java.util.List;

class DralefenSearchTaskRecordImpl implements DralefenSearch {

    static class Builder {
    }

    private final List<DralefenError> errors;
    private final DralefenSearchRequestInterface request;
    /**
     * Typed as the internal response, and getResponse returns this narrower type.
     */
    private final DralefenSearchResponseInternal response;
    private final String id;
    /**
     * Only the session's id string is held, with no reference to the session object itself.
     */
    private final String sessionId;

    DralefenSearchTaskRecordImpl(List<DralefenError> errors, DralefenSearchRequestInterface request, DralefenSearchResponseInternal response, String id, String sessionId) {
        this.errors = errors;
        this.request = request;
        this.response = response;
        this.id = id;
        this.sessionId = sessionId;
    }

    @Override
    public DralefenSearchResponseInternal getResponse() {
        return response;
    }

    @Override
    public List<DralefenError> getErrors() {
        return errors;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public DralefenSearchRequestInterface getRequest() {
        return request;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }
}
