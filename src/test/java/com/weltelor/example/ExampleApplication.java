package com.weltelor.example;

import com.weltelor.security.config.SecretConfig;
import com.weltelor.security.enums.SecretAlgorithm;
import com.weltelor.security.selector.EnableDataSecurity;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * An application that turns the library on: the example that the README starts and the tests boot.
 */
@SpringBootApplication
@EnableDataSecurity
@MapperScan("com.weltelor.example")
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * Requests and responses: AES-128-CBC, as {@code openssl enc -aes-128-cbc} makes it; the
     * database: AES ECB with PKCS#7 padding.
     */
    @Bean
    public SecretConfig secretConfig() {
        // Request key and IV are 16 characters each, the 16 bytes AES-128 needs. The database side
        // uses ECB, so it sets no IV. Tests encrypt with this bean, so changing these values keeps
        // them consistent.
        return SecretConfig.builder()
                .reqAlgorithm(SecretAlgorithm.CBC_PKCS7).reqSecretKey("0123456789abcdef").reqSecretIV("fedcba9876543210")
                .dbAlgorithm(SecretAlgorithm.PKCS7).dbSecretKey("example-db-key16")
                .build();
    }
}
