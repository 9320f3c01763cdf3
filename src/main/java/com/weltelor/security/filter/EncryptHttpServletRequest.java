/*
 * Wraps a servlet request whose body is ciphertext. The constructor drains the original stream
 * once, decrypts it with the request key, IV and algorithm from SecretConfig, and keeps the
 * plaintext as UTF-8 bytes. Each later getInputStream or getReader call replays those bytes from
 * the start, so downstream readers such as message converters can read the body more than once.
 */
package com.weltelor.security.filter;

import com.weltelor.security.config.SecretConfig;
import com.weltelor.security.util.CryptoUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.util.StreamUtils;

/**
 * 解密请求体的请求包装：构造时读取一次密文请求体并解密，之后以明文提供给后续的读取
 */
public class EncryptHttpServletRequest extends HttpServletRequestWrapper {

    /**
     * Decrypted body as UTF-8, fixed at construction and shared by every stream this wrapper hands
     * out.
     */
    private final byte[] body;

    public EncryptHttpServletRequest(HttpServletRequest request, SecretConfig secretConfig) throws IOException {
        super(request);
        // Consumes the wrapped request's stream; from here on only this wrapper can supply the
        // body.
        String cipherText = StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8);
        String plainText = CryptoUtil.decrypt(cipherText, secretConfig.getReqSecretKey(), secretConfig.getReqSecretIV(), secretConfig.getReqAlgorithm());
        this.body = plainText.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public ServletInputStream getInputStream() {
        // A fresh stream on each call, so every reader starts at byte zero.
        ByteArrayInputStream inputStream = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public boolean isFinished() {
                // Finished once all buffered bytes are read; the whole body is in memory, which is
                // why isReady can always answer true.
                return inputStream.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                throw new UnsupportedOperationException();
            }

            @Override
            public int read() {
                return inputStream.read();
            }
        };
    }

    @Override
    public BufferedReader getReader() {
        // Decodes the same replayed bytes as UTF-8, whatever character encoding the request
        // declares.
        return new BufferedReader(new InputStreamReader(getInputStream(), StandardCharsets.UTF_8));
    }
}
