package com.weltelor.example;

import com.weltelor.security.annotation.DesensitizedMethod;
import com.weltelor.security.annotation.DesensitizedUnit;
import com.weltelor.security.enums.DesensitizedMode;

import org.springframework.stereotype.Service;

/**
 * Masking happens in the aspect around the Spring proxy, so calls from inside this class get the
 * argument back unmasked.
 */
@Service
public class PersonService {

    /**
     * Hands back a person, a map or a list of them with the names masked.
     */
    @DesensitizedMethod(@DesensitizedUnit(field = "name", mode = DesensitizedMode.name))
    public Object maskNames(Object people) {
        // Returns the argument unchanged; all masking is done by the aspect.
        return people;
    }
}
