package com.weltelor.example;

import com.weltelor.security.annotation.DesensitizedUnit;
import com.weltelor.security.annotation.EncryptController;
import com.weltelor.security.enums.DesensitizedMode;
import com.weltelor.security.query.EncryptLambdaQueryWrapper;

import java.util.List;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every method takes an encrypted body and answers encrypted, the ID cards masked.
 */
@RestController
@RequestMapping("/secure")
@EncryptController(@DesensitizedUnit(field = "idCard", mode = DesensitizedMode.idCard))
public class SecureController {

    private final PersonMapper personMapper;

    public SecureController(PersonMapper personMapper) {
        this.personMapper = personMapper;
    }

    /**
     * Finds the people with the phone of the given person.
     */
    @PostMapping("/find")
    public List<Person> find(@RequestBody Person probe) {
        // The filter has already decrypted the probe. The wrapper re-encrypts its phone for the
        // database match, and the class annotation masks and encrypts the result.
        return personMapper.selectList(new EncryptLambdaQueryWrapper<Person>().eq(Person::getPhone, probe.getPhone()));
    }
}
