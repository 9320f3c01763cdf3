/*
 * REST endpoints under /people that the web tests drive: create stores a posted person and answers
 * with the row read back, get returns one row by id, and list returns all rows passed through
 * PersonService.maskNames. The annotations, not the method bodies, decide encryption and masking,
 * with EncryptRequest and DesensitizedRequest carrying per-endpoint units.
 */
package com.weltelor.example;

import com.weltelor.security.annotation.DesensitizedRequest;
import com.weltelor.security.annotation.DesensitizedUnit;
import com.weltelor.security.annotation.EncryptRequest;
import com.weltelor.security.enums.DesensitizedMode;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/people")
public class PersonController {

    private final PersonMapper personMapper;

    private final PersonService personService;

    public PersonController(PersonMapper personMapper, PersonService personService) {
        this.personMapper = personMapper;
        this.personService = personService;
    }

    /**
     * Takes an encrypted person, stores it and answers with the stored row, encrypted.
     */
    @PostMapping
    @EncryptRequest({@DesensitizedUnit(field = "name", mode = DesensitizedMode.name),
            @DesensitizedUnit(field = "idCard", front = 3, tail = 4)})
    public Person create(@RequestBody Person person) {
        // The insert fills the generated id, so selectById returns the stored row, createdAt
        // included and decrypted, for the response side to mask and encrypt.
        personMapper.insert(person);
        return personMapper.selectById(person.getId());
    }

    @GetMapping("/{id}")
    @DesensitizedRequest(@DesensitizedUnit(field = "idCard", mode = DesensitizedMode.idCard))
    public Person get(@PathVariable Long id) {
        return personMapper.selectById(id);
    }

    @GetMapping
    @DesensitizedRequest
    public Object list() {
        // Names are masked by the service aspect before the response advice sees the result.
        return personService.maskNames(personMapper.selectList(null));
    }
}
