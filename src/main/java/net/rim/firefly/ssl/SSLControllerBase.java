/*
 * Places TLS between the network side and a wrapped Controller that handles only plaintext. The
 * network side pushes ciphertext in through read, pulls it out through write and drives everything
 * else through process. process loops over an SSLEngine and calls the wrapped controller's read,
 * write or process according to the state that controller last returned. All four buffers are kept
 * in write mode, with the position as the count of bytes held, except that _outNetBuffer is
 * flipped for draining whenever process returns WRITING.
 */
package net.rim.firefly.ssl;

import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import net.rim.firefly.Controller;
import net.rim.firefly.ControllerState;

public class SSLControllerBase implements Controller
{
    private static final SSLConfiguration DEFAULT_SSL_CONFIGURATION = new SSLConfiguration();

    private final Controller _controller;
    private final SSLEngine _engine;
    private final ByteBuffer _outAppBuffer;
    private final ByteBuffer _outNetBuffer;
    private final ByteBuffer _inAppBuffer;
    private final ByteBuffer _inNetBuffer;

    /**
     * Set from read's argument or when the engine reports CLOSED, and passed to the wrapped
     * controller along with the plaintext.
     */
    private boolean _eof;
    /**
     * Last state returned by the wrapped controller; process uses it to choose between feeding it
     * plaintext, asking it for plaintext and letting it work.
     */
    private ControllerState _state;

    public SSLControllerBase(String host, int port, Controller controller, SSLConfiguration sslConfiguration, boolean clientMode)
            throws NoSuchAlgorithmException, KeyManagementException, SSLException
    {
        _controller = controller;
        _state = controller.init();

        SSLConfiguration activeSslConfiguration;

        if (sslConfiguration == null)
        {
            activeSslConfiguration = DEFAULT_SSL_CONFIGURATION;
        }
        else
        {
            activeSslConfiguration = sslConfiguration;
        }

        String protocolVersion = activeSslConfiguration.getProtocolVersion();
        KeyManagerFactory kmf = activeSslConfiguration.getKeyManagerFactory();
        KeyManager km = kmf.createKeyManager(host, port);
        TrustManagerFactory tmf = activeSslConfiguration.getTrustManagerFactory();
        TrustManager tm = tmf.createTrustManager(host, port);
        SecureRandom sr = activeSslConfiguration.getSecureRandom();
        boolean requestClientAuthentication = activeSslConfiguration.requestClientAuthentication();
        boolean requireClientAuthentication = activeSslConfiguration.requireClientAuthentication();

        // These are null arrays rather than empty ones when a factory returns null, so
        // SSLContext.init falls back to its default managers.
        KeyManager[] keyManagers = km == null ? null : new KeyManager[]
        { km };
        TrustManager[] trustManagers = tm == null ? null : new TrustManager[]
        { tm };

        SSLContext context = SSLContext.getInstance(protocolVersion);
        context.init(keyManagers, trustManagers, sr);
        _engine = context.createSSLEngine(host, port);
        _engine.setUseClientMode(clientMode);
        // Endpoint identification makes the handshake check the server certificate against this
        // host name.
        if (clientMode && host != null)
        {
            SSLParameters sslParameters = _engine.getSSLParameters();
            sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
            _engine.setSSLParameters(sslParameters);
        }
        _engine.setWantClientAuth(requestClientAuthentication);
        _engine.setNeedClientAuth(requireClientAuthentication);

        // Buffers are sized from the session's reported maximums so that a full record and its
        // decrypted contents each fit.
        SSLSession session = _engine.getSession();
        int applicationBufferSize = session.getApplicationBufferSize();
        int packetBufferSize = session.getPacketBufferSize();
        _outAppBuffer = ByteBuffer.allocate(applicationBufferSize);
        _outNetBuffer = ByteBuffer.allocate(packetBufferSize);
        _inAppBuffer = ByteBuffer.allocate(applicationBufferSize);
        _inNetBuffer = ByteBuffer.allocate(packetBufferSize);

        // Only marks the handshake as started; its messages are produced by the wrap and unwrap
        // calls in process.
        _engine.beginHandshake();
    }

    public ControllerState read(ByteBuffer buffer, boolean eof)
    {
        // Bytes that do not fit in _inNetBuffer stay in the caller's buffer. Decryption happens
        // later, in process.
        copyBuffer(buffer, _inNetBuffer);
        _eof = eof;
        return ControllerState.PROCESSING;
    }

    public ControllerState write(ByteBuffer buffer)
    {
        // Once every pending byte has been copied out, _outNetBuffer is cleared back to write
        // mode; otherwise WRITING asks the caller to drain it again.
        copyBuffer(_outNetBuffer, buffer);
        ControllerState state;
        if (_outNetBuffer.remaining() == 0)
        {
            _outNetBuffer.clear();
            state = ControllerState.PROCESSING;
        }
        else
        {
            state = ControllerState.WRITING;
        }
        return state;
    }

    public ControllerState process()
    {
        try
        {
            // Each pass does one step, chosen in this order: flush ciphertext, deliver plaintext,
            // run a delegated task, wrap, unwrap, wait for input, then act on the wrapped
            // controller's state. The loop leaves only through a return or an exception.
            while (true)
            {
                SSLEngineResult.HandshakeStatus hsStatus = _engine.getHandshakeStatus();

                // Pending ciphertext goes out first, so wrap always starts with an empty
                // _outNetBuffer.
                if (_outNetBuffer.position() > 0)
                {
                    _outNetBuffer.flip();
                    return ControllerState.WRITING;
                }

                // Decrypted bytes, or end of stream, go to the wrapped controller only while it is
                // READING.
                if ((_inAppBuffer.position() > 0 || _eof) && _state == ControllerState.READING)
                {
                    sendAppData();
                }
                else
                {
                    if (hsStatus == SSLEngineResult.HandshakeStatus.NEED_TASK)
                    {
                        // The delegated task runs on the calling thread, which blocks until it
                        // finishes.
                        _engine.getDelegatedTask().run();
                    }
                    else
                    {
                        if (_outAppBuffer.position() > 0 || hsStatus == SSLEngineResult.HandshakeStatus.NEED_WRAP)
                        {
                            if (_engine.isOutboundDone())
                            {
                                throw new SSLException("Encryption failure: SSL engine already closed");
                            }

                            _outAppBuffer.flip();
                            // Wraps handshake data when the engine needs it, otherwise plaintext
                            // from the wrapped controller; compact keeps any plaintext not yet
                            // consumed. With NEED_WRAP and an empty _outAppBuffer, wrap consumes
                            // nothing and still writes a handshake record.
                            SSLEngineResult r = _engine.wrap(_outAppBuffer, _outNetBuffer);
                            _outAppBuffer.compact();

                            // Overflow: flush what is already encrypted, then retry once the
                            // caller has drained it.
                            if (r.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW)
                            {
                                _outNetBuffer.flip();
                                return ControllerState.WRITING;
                            }
                            else if (r.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW)
                            {
                                throw new SSLException("Unrecoverable buffer underflow during encryption");
                            }
                            else if (r.getStatus() == SSLEngineResult.Status.CLOSED)
                            {
                                _eof = true;
                            }
                        }
                        else if (_inNetBuffer.position() > 0)
                        {
                            if (_engine.isInboundDone())
                            {
                                throw new SSLException("Decryption failure: SSL engine already closed");
                            }

                            _inNetBuffer.flip();
                            // compact keeps a partial record at the front of _inNetBuffer so later
                            // input can complete it.
                            SSLEngineResult r = _engine.unwrap(_inNetBuffer, _inAppBuffer);
                            _inNetBuffer.compact();

                            if (r.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW)
                            {
                                throw new SSLException("Unrecoverable buffer overflow during decryption");
                            }
                            else if (r.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW)
                            {
                                // Underflow: the buffered bytes hold less than one record, so more
                                // network input is needed.
                                return ControllerState.READING;
                            }
                            else if (r.getStatus() == SSLEngineResult.Status.CLOSED)
                            {
                                _eof = true;
                            }
                        }
                        else if (_inNetBuffer.position() == 0 && hsStatus == SSLEngineResult.HandshakeStatus.NEED_UNWRAP && !_eof)
                        {
                            // The handshake is waiting on the peer and nothing is buffered to
                            // unwrap. After end of stream no input will come, so the wrapped
                            // controller's state decides instead.
                            return ControllerState.READING;
                        }
                        else if (_inNetBuffer.position() == 0 && _state == ControllerState.READING)
                        {
                            return ControllerState.READING;
                        }
                        else if (_outAppBuffer.position() == 0 && _state == ControllerState.WRITING)
                        {
                            // The wrapped controller is asked for plaintext only when
                            // _outAppBuffer is empty; the next pass wraps what it wrote.
                            receiveAppData();
                        }
                        else if (_state == ControllerState.PROCESSING)
                        {
                            _state = _controller.process();
                        }
                        else if (_state == ControllerState.SUSPENDED)
                        {
                            return _state;
                        }
                        else if (_state == ControllerState.COMPLETE)
                        {
                            // On the first pass outbound is closed, which makes the engine need a
                            // wrap, so later passes send the closing message, and COMPLETE is
                            // returned once it is out. Inbound is not closed here: the engine
                            // refuses that before the peer's own closing message has come.
                            if (_engine.isOutboundDone())
                            {
                                return _state;
                            }
                            _engine.closeOutbound();
                        }
                    }
                }
            }
        }
        catch (SSLException e)
        {
            onError(e);
        }
        // Reached only after an SSLException, which onError has already reported.
        return ControllerState.COMPLETE;
    }

    public ControllerState resume()
    {
        _state = _controller.resume();
        return process();
    }

    private void sendAppData()
    {
        assert _state == ControllerState.READING;
        _inAppBuffer.flip();
        // The wrapped controller reads from the flipped buffer; compact keeps what it left unread
        // for the next delivery.
        _state = _controller.read(_inAppBuffer, _eof);
        _inAppBuffer.compact();
    }

    private void receiveAppData()
    {
        assert _state == ControllerState.WRITING;
        _state = _controller.write(_outAppBuffer);
    }

    /**
     * Reports only SUSPENDED, COMPLETE or PROCESSING, so the network side begins with process,
     * which itself decides whether to read or write. The wrapped controller's init already ran in
     * the constructor, so its stored state is used.
     */
    public ControllerState init()
    {
        ControllerState initState;
        if (_state == ControllerState.SUSPENDED)
        {
            initState = ControllerState.SUSPENDED;
        }
        else if (_state == ControllerState.COMPLETE)
        {
            initState = ControllerState.COMPLETE;
        }
        else
        {
            initState = ControllerState.PROCESSING;
        }
        return initState;
    }

    public void onError(Throwable t)
    {
        // Keeps process able to return COMPLETE even when the handler throws.
        try
        {
            _controller.onError(t);
        }
        catch (Throwable th)
        {
            // errors raised by the wrapped controller's handler are ignored
        }
    }

    private void copyBuffer(ByteBuffer from, ByteBuffer to)
    {
        // Moves bytes one at a time until the source is empty or the target is full, advancing
        // both positions.
        while (from.hasRemaining() && to.hasRemaining())
        {
            to.put(from.get());
        }
    }
}
