/*
 * Drives a single connection through HTTP request/response cycles as a state machine. read feeds
 * incoming bytes through parser states starting at Method until the request is complete. process
 * then builds a default 200 response and lets the servlet fill it, and write streams the
 * serialized response. For Expect: 100-continue, reading pauses at the body so an interim 100
 * response can be written before reading resumes. A servlet that completes asynchronously suspends
 * the controller until its completion listener resumes the channel. With keep-alive, the request,
 * parser and servlet are replaced for the next cycle.
 */
package net.rim.firefly.http;

import java.net.InetAddress;
import java.nio.ByteBuffer;

import net.rim.firefly.Channel;
import net.rim.firefly.Controller;
import net.rim.firefly.ControllerState;
import net.rim.firefly.http.state.Body;
import net.rim.firefly.http.state.ChunkedBody;
import net.rim.firefly.http.state.Method;
import net.rim.firefly.http.state.SerializedHttpResponse;
import net.rim.firefly.http.state.State;
import net.rim.firefly.thread.ThreadAllocationException;

class HttpServerController implements Controller {
    /**
     * Each state consumes bytes through nextState and returns its successor. These fields always
     * hold the current step.
     */
    private State _readState;
    private State _writeState;

    private HttpRequest _httpRequest;
    private HttpResponse _httpResponse;

    /**
     * Applied to every request and response created on this connection.
     */
    private int _httpMessageMaxSize;

    private HttpServletFactory _httpServletFactory;
    /**
     * A fresh servlet is created when the controller is built and again for each keep-alive
     * request, so one instance serves only one request.
     */
    private HttpServlet _httpServlet;
    
    private Channel _channel;
    private InetAddress _remoteAddress;

    HttpServerController(HttpServletFactory httpServletFactory, Channel channel, int httpMessageMaxSize) {
        _httpServletFactory = httpServletFactory;
        _channel = channel;
        _httpMessageMaxSize = httpMessageMaxSize;
        _remoteAddress = channel.getRemoteAddress();
        
        _httpRequest = new HttpRequest();
        _httpRequest.setMaxSize(_httpMessageMaxSize);
        _httpRequest.setRemoteAddress(_remoteAddress);
        
        _readState = new Method(_httpRequest);
        _httpServlet = _httpServletFactory.newServlet();
    }

    public ControllerState read(ByteBuffer buffer, boolean eof) {
        // The loop ends when the buffer is drained or the parser has reached a done or error
        // state.
        for (;;) {
            if (buffer.remaining() == 0) {
                break;
            }
            if (_readState.isDoneState()) {
                break;
            }
            if (_readState.isErrorState()) {
                break;
            }
            State previousState = _readState;
            _readState = _readState.nextState(buffer);
            // Once parsing reaches the body and the client expects 100-continue, the controller
            // stops reading and switches to writing the interim response. The rest of the buffer
            // is not consumed here. A body state returns itself while more is to come, so only
            // the step into the body sends the interim response.
            if ((_readState instanceof Body || _readState instanceof ChunkedBody) && _readState != previousState) {
                if (_httpRequest.isContinueExpected()) {
                    processContinue();
                    return ControllerState.WRITING;
                }
            }
        }
        ControllerState state;
        // The done state is checked before eof, so a request completed in the final read is still
        // processed rather than reported as an error.
        if (_readState.isDoneState()) {
           state = ControllerState.PROCESSING;
        } else if (eof || _readState.isErrorState()) {
            // Error states carry their own Throwable. Any other error state, or eof before
            // completion, is reported as an HttpProtocolException built from the state's text.
            if (_readState instanceof net.rim.firefly.http.state.Error) {
                onError(((net.rim.firefly.http.state.Error) _readState).getError());
            } else {
                onError(new HttpProtocolException(_readState.toString()));
            }
            state = ControllerState.COMPLETE;
        } else {
            state = ControllerState.READING;
        }
        return state;
    }

    public ControllerState write(ByteBuffer buffer) {
        for (;;) {
            if (buffer.remaining() == 0) {
                break;
            }
            if (_writeState.isDoneState()) {
                break;
            }
            if (_writeState.isErrorState()) {
                break;
            }
            _writeState = _writeState.nextState(buffer);
        }
        ControllerState state;
        if (_writeState.isDoneState()) {
            // After the interim 100 response is written, this path returns to reading the body
            // instead of ending. For example, with Expect: 100-continue and the body still unread,
            // the result is READING. Once the request has been fully read, the final response
            // takes the keep-alive branch.
            if (_httpRequest.isContinueExpected() && !_readState.isDoneState() && !_readState.isErrorState()) {
                state = ControllerState.READING;
            } else {
                // The response's keep-alive flag, copied from the request in process, decides
                // whether the connection is reused. Reuse needs a new request, parser state and
                // servlet, because the previous ones are finished.
                if (_httpResponse.isConnectionKeepAlive()) {
                    _httpRequest = new HttpRequest();
                    _httpRequest.setMaxSize(_httpMessageMaxSize);
                    _httpRequest.setRemoteAddress(_remoteAddress);
                    _readState = new Method(_httpRequest);
                    _httpServlet = _httpServletFactory.newServlet();
                    state = ControllerState.READING;
                } else {
                    state = ControllerState.COMPLETE;
                }
            }
        } else if (_writeState.isErrorState()) {
            if (_writeState instanceof net.rim.firefly.http.state.Error) {
                onError(((net.rim.firefly.http.state.Error) _writeState).getError());
            } else {
                onError(new HttpProtocolException(_writeState.toString()));
            }
            state = ControllerState.COMPLETE;
        } else {
            state = ControllerState.WRITING;
        }
        return state;
    }

    /**
     * Builds the interim 100 Continue response. It sets no method, so its hasBody is false and
     * nothing follows the headers.
     */
    private void processContinue() {
        _httpResponse = new HttpResponse();
        _httpResponse.setMaxSize(_httpMessageMaxSize);
        _httpResponse.setDateHeader();
        _httpResponse.setServerHeader();
        _httpResponse.setContentLengthHeader();
        _httpResponse.setVersion(HttpVersion.V11);
        _httpResponse.setStatusCode(100);
        _httpResponse.setStatusDescription("Continue");
        _writeState = new SerializedHttpResponse(_httpResponse);
    }

    /**
     * Defaults to 200 Ok over HTTP/1.1 with Date, Server and Content-Length headers. It copies the
     * request method so hasBody works, and mirrors the request's connection mode. The servlet may
     * override any of these during receive.
     */
    public ControllerState process() {
        _httpResponse = new HttpResponse();
        _httpResponse.setMaxSize(_httpMessageMaxSize);
        _httpResponse.setDateHeader();
        _httpResponse.setServerHeader();
        _httpResponse.setContentLengthHeader();
        _httpResponse.setVersion(HttpVersion.V11);
        _httpResponse.setMethod(_httpRequest.getMethod());
        _httpResponse.setStatusCode(200);
        _httpResponse.setStatusDescription("Ok");
        if (_httpRequest.isConnectionKeepAlive()) {
            _httpResponse.setConnectionKeepAlive();
        } else {
            _httpResponse.setConnectionClose();
        }

        HttpMessageCompleteListenerImpl completeListener = new HttpMessageCompleteListenerImpl();
        _httpResponse.setCompleteListener(completeListener);
        
        ControllerState state;
        try {
            
            _httpServlet.receive(_httpRequest, _httpResponse);
            // activate runs only after receive returns. If the servlet already called complete
            // during receive, activate returns false and the response is written now. Otherwise
            // the controller suspends until complete triggers channel.resume, which leads to
            // resume().
            boolean listenerActivated = completeListener.activate();
            if (listenerActivated) {
                state = ControllerState.SUSPENDED;
            } else {
                _writeState = new SerializedHttpResponse(_httpResponse);
                state = ControllerState.WRITING;
            }
        } catch (Throwable t) {
            onError(t);
            String errorMessage = t.getMessage();
            // Set a 500 error when an exception happens
            _httpResponse.setStatusCode(500);
            _httpResponse.setStatusDescription("Internal Server Error");
            _httpResponse.setBody(errorMessage == null ? null : errorMessage.getBytes());
            _writeState = new SerializedHttpResponse(_httpResponse);
            state = ControllerState.WRITING;
        }
        return state;
    }

    public ControllerState resume() {
        // Serializes whatever the servlet left in the response by the time it completed.
        _writeState = new SerializedHttpResponse(_httpResponse);
        return ControllerState.WRITING;
    }
    
    public ControllerState init() {
        // Every connection begins by reading a request.
        return ControllerState.READING;
    }

    public void onError(Throwable t) {
        try {
            // Failures inside the servlet's own onError are swallowed, so error reporting never
            // throws back into the controller.
            _httpServlet.onError(t);
        } catch (Throwable t2) {
            //Ignore.
        }
    }

    /**
     * Handshake between the thread that ran receive and whichever thread completes the response.
     * Both methods synchronize on this listener, so exactly one side sees the other's flag and
     * takes over the write.
     */
    private class HttpMessageCompleteListenerImpl implements HttpMessageCompleteListener {
        private boolean _completed;
        private boolean _activated;
        
        public HttpMessageCompleteListenerImpl() {
        }

        /**
         * Marks receive as finished. Returns true, meaning suspend, only while completion is still
         * pending.
         */
        public synchronized boolean activate() {
            _activated = true;
            return !_completed;
        }

        /**
         * Only the first call has any effect. The channel is resumed only if process has already
         * suspended. Otherwise process itself sees _completed and writes directly.
         */
        public synchronized void complete() {
            if (!_completed) {
                _completed = true;
                if (_activated) {
                    try {
                        _channel.resume();
                    } catch (ThreadAllocationException e) {
                        // A failure to get a thread for resuming is reported to the servlet's
                        // onError.
                        onError(e);
                    }
                }
            }
        }
    }
}
