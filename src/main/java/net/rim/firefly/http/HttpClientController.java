/*
 * Runs one HTTP client exchange at a time as a state machine driven by Controller callbacks. After
 * init() reports SUSPENDED, resume() promotes the pending handler and calls process(), which
 * builds the request and returns WRITING. write() then feeds it through the serializer states and
 * returns READING once done, after which read() parses the response into a fresh HttpResponse.
 * process() is then called again to deliver the response, clear all per-exchange state and suspend
 * until the next resume(). _processingState selects which branch of process() runs, and errors
 * from either direction are routed through onError to the handler.
 */
package net.rim.firefly.http;

import java.nio.ByteBuffer;

import net.rim.firefly.Controller;
import net.rim.firefly.ControllerState;
import net.rim.firefly.http.state.Body;
import net.rim.firefly.http.state.ResponseVersion;
import net.rim.firefly.http.state.SerializedHttpRequest;
import net.rim.firefly.http.state.State;

class HttpClientController implements Controller
{
	/**
	 * Applied as the size cap of every request and response this controller creates.
	 */
	private final int _httpMessageMaxSize;

	private HttpClientHandler _httpClientHandler;
	/**
	 * The handler set most recently; resume() copies it into _httpClientHandler and clears it, so
	 * each handler set drives one exchange.
	 */
	private HttpClientHandler _nextHttpClientHandler;

	private HttpRequest _httpRequest;
	private HttpResponse _httpResponse;
	private State _httpRequestState;
	private State _httpResponseState;

	private ProcessingState _processingState;

	private static enum ProcessingState
	{
		REQUEST, RESPONSE, REQUEST_ERROR, RESPONSE_ERROR
	};

	HttpClientController(int httpMessageMaxSize)
	{
		_httpMessageMaxSize = httpMessageMaxSize;
		_processingState = ProcessingState.REQUEST;
	}

	public void setHttpClientHandler(HttpClientHandler httpClientHandler)
	{
		// Null is ignored. The first handler also becomes current at once, and a second call
		// before resume() replaces the pending one.
		if (httpClientHandler != null)
		{
			if (_httpClientHandler == null)
			{
				_httpClientHandler = httpClientHandler;
			}
			_nextHttpClientHandler = httpClientHandler;
		}
	}

	@Override
	public ControllerState read(ByteBuffer buffer, boolean eof)
	{
		final ControllerState ret;
		// Each nextState call consumes bytes and returns the next parser state; the loop stops
		// when the buffer is empty or the parser has finished or failed.
		while (buffer.remaining() != 0 && (!_httpResponseState.isDoneState()) && (!_httpResponseState.isErrorState()))
		{
			_httpResponseState = _httpResponseState.nextState(buffer);
		}
		// End of input while still in Body counts as a complete response, since such a body ends
		// where the input ends.
		if (_httpResponseState.isDoneState() || (eof && _httpResponseState instanceof Body))
		{
			// A 100 response is interim: it is dropped and a fresh parser starts on the same
			// buffer stream for the final response, staying in READING.
			if (_httpResponse.getStatusCode() == 100)
			{
				_httpResponse = new HttpResponse();
				_httpResponse.setMaxSize(_httpMessageMaxSize);
				_httpResponse.setMethod(_httpRequest.getMethod());
				_httpResponseState = new ResponseVersion(_httpResponse);
				ret = ControllerState.READING;
			}
			else
			{
				ret = ControllerState.PROCESSING;
			}
		}
		else if (_httpResponseState.isErrorState() || eof)
		{
			_processingState = ProcessingState.RESPONSE_ERROR;
			ret = ControllerState.PROCESSING;
		}
		else
		{
			ret = ControllerState.READING;
		}
		return ret;
	}

	@Override
	public ControllerState write(ByteBuffer buffer)
	{
		final ControllerState ret;
		while (buffer.remaining() != 0 && (!_httpRequestState.isDoneState()) && (!_httpRequestState.isErrorState()))
		{
			_httpRequestState = _httpRequestState.nextState(buffer);
		}
		if (_httpRequestState.isDoneState())
		{
			// The response parser is created only after the request is fully written; it is given
			// the request's method and the same size cap.
			_httpResponse = new HttpResponse();
			_httpResponse.setMaxSize(_httpMessageMaxSize);
			_httpResponse.setMethod(_httpRequest.getMethod());
			_httpResponseState = new ResponseVersion(_httpResponse);
			ret = ControllerState.READING;
		}
		else if (_httpRequestState.isErrorState())
		{
			_processingState = ProcessingState.REQUEST_ERROR;
			ret = ControllerState.PROCESSING;
		}
		else
		{
			ret = ControllerState.WRITING;
		}
		return ret;
	}

	@Override
	public ControllerState process()
	{
		ControllerState ret;
		// Defaults (keep-alive, user agent, HTTP/1.1, GET) are set before the handler runs so it
		// can override them. Content-Length is computed afterwards so it matches the body the
		// handler set, e.g. a 12-byte body gives "12".
		if (_processingState == ProcessingState.REQUEST)
		{
			try
			{
				_httpRequest = new HttpRequest();
				_httpRequest.setMaxSize(_httpMessageMaxSize);
				_httpRequest.setConnectionKeepAlive();
				_httpRequest.setUserAgentHeader();
				_httpRequest.setVersion(HttpVersion.V11);
				_httpRequest.setMethod(HttpMethod.GET);
				_httpClientHandler.getHttpRequest(_httpRequest);
				_httpRequest.setContentLengthHeader();
				_httpRequestState = new SerializedHttpRequest(_httpRequest);
				_processingState = ProcessingState.RESPONSE;
				ret = ControllerState.WRITING;
			}
			catch (Throwable t)
			{
				// The exception is reported to the handler; because the request was never
				// serialized, no write or read follows.
				onError(t);
				// The error is reported, so the controller suspends, and the next resume() starts
				// a new request.
				_processingState = ProcessingState.REQUEST;
				ret = ControllerState.SUSPENDED;
			}
		}
		else if (_processingState == ProcessingState.RESPONSE)
		{
			try
			{
				// After delivery every per-exchange field is cleared and the state returns to
				// REQUEST, so the next resume() starts a new request with the next handler.
				_httpClientHandler.receiveHttpResponse(_httpResponse);
				_httpClientHandler = null;
				_httpRequestState = null;
				_httpRequest = null;
				_httpResponseState = null;
				_httpResponse = null;
				_processingState = ProcessingState.REQUEST;
				ret = ControllerState.SUSPENDED;
			}
			catch (Throwable t)
			{
				onError(t);
				ret = ControllerState.SUSPENDED;
				// The response was read whole, so the next resume() starts a new request.
				_processingState = ProcessingState.REQUEST;
			}
		}
		else
		{
			// Picks the state chain that failed: an Error state carries its Throwable, any other
			// state is reported through its toString text.
			final State lastState = _processingState == ProcessingState.REQUEST_ERROR ? _httpRequestState : _httpResponseState;
			if (lastState instanceof net.rim.firefly.http.state.Error)
			{
				onError(((net.rim.firefly.http.state.Error) lastState).getError());
			}
			else
			{
				onError(new HttpProtocolException(lastState.toString()));
			}
			// Reported once; the next resume() starts a new request.
			_processingState = ProcessingState.REQUEST;
			ret = ControllerState.SUSPENDED;
		}
		return ret;
	}

	@Override
	public ControllerState resume()
	{
		_httpClientHandler = _nextHttpClientHandler;
		_nextHttpClientHandler = null;
		// Delegates straight to process(), so the branch chosen depends on _processingState left
		// by the last call.
		return process();
	}

	@Override
	public ControllerState init()
	{
		// Nothing happens until resume() supplies a handler.
		return ControllerState.SUSPENDED;
	}

	@Override
	public void onError(Throwable t)
	{
		try
		{
			// Exceptions thrown by the handler's own onError are swallowed so error reporting
			// never escapes the controller.
			_httpClientHandler.onError(t);
		}
		catch (Throwable e)
		{
		}
	}
}
