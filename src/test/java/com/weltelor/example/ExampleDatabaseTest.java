/*
 * Spring Boot tests of the database side. An entity inserted through the mapper is read back raw
 * with JdbcTemplate to see which columns hold ciphertext, then read through the mapper to check
 * decryption and masking. Expected ciphertext is computed with the same db key and algorithm as
 * the SecretConfig bean, so the tests hold for whatever key is configured. Other tests drive
 * SecretHandler, the encrypting query and update wrappers, and CryptoTableHandler directly. No
 * test here deletes rows, so each uses its own phone numbers and finds its row by the stored id.
 */
package com.weltelor.example;

import com.alibaba.fastjson2.JSONObject;
import com.weltelor.security.annotation.EncryptEntity;
import com.weltelor.security.annotation.IgnoreEncryptField;
import com.weltelor.security.config.SecretConfig;
import com.weltelor.security.exception.DataSecurityException;
import com.weltelor.security.handler.CryptoTableHandler;
import com.weltelor.security.handler.EntityTableMappingHandler;
import com.weltelor.security.handler.SecretHandler;
import com.weltelor.security.query.EncryptLambdaQueryWrapper;
import com.weltelor.security.query.EncryptLambdaUpdateWrapper;
import com.weltelor.security.util.CryptoUtil;
import com.weltelor.security.util.FieldNameConverter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.binding.MapperMethod;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest
@AutoConfigureMockMvc
class ExampleDatabaseTest {

    @Autowired
    private PersonMapper personMapper;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private SecretConfig secret;

    @Autowired
    private CryptoTableHandler cryptoTableHandler;

    @Autowired
    private EntityTableMappingHandler entityTableMappingHandler;

    /**
     * Expected stored form of a value: the db-side encryption with the key and algorithm from the
     * configured SecretConfig and no IV.
     */
    private String dbEncrypt(String text) {
        return CryptoUtil.encrypt(text, secret.getDbSecretKey(), secret.getDbAlgorithm());
    }

    /**
     * Builds an unsaved Person; city is always set and has no encryption annotation, which lets
     * tests check that plain columns pass through unchanged.
     */
    private static Person person(String name, String idCard, String phone) {
        Person person = new Person();
        person.setName(name);
        person.setIdCard(idCard);
        person.setPhone(phone);
        person.setCity("上海");
        return person;
    }

    private Person insert(String name, String idCard, String phone) {
        Person person = person(name, idCard, phone);
        // The mapper insert fills the auto-increment id into this same object, which the tests
        // then use to find the row.
        personMapper.insert(person);
        return person;
    }

    @Test
    void insertStoresEncryptFieldsAsCiphertextAndAnEncryptParamFindsThem() {
        Person stored = insert("钱七", "110101199001010001", "13700000001");

        // A raw JDBC read bypasses the MyBatis result interceptor, so the columns show what is
        // actually stored.
        Map<String, Object> row = jdbcTemplate.queryForMap("SELECT * FROM person WHERE id = ?", stored.getId());
        assertEquals(dbEncrypt("钱七"), row.get("name"));
        assertEquals(dbEncrypt("110101199001010001"), row.get("id_card"));
        assertEquals(dbEncrypt("13700000001"), row.get("phone"));
        assertEquals("上海", row.get("city"));

        // The plain phone is encrypted as an EncryptParam before the query runs, so it equals the
        // stored ciphertext and matches the one row with this number.
        List<Person> found = personMapper.selectByPhone("13700000001");
        assertEquals(1, found.size());
        assertEquals("钱七", found.get(0).getName());
    }

    /**
     * autoMark treats each String field as encrypted unless it carries IgnoreEncryptField; the
     * test shows non-String fields such as count are left alone.
     */
    @EncryptEntity(autoMark = true)
    static class Memo {
        private String title = "title";

        @IgnoreEncryptField
        private String tag = "tag";

        private Integer count = 3;
    }

    @Test
    void autoMarkEncryptsEveryStringFieldButIgnoredOnesEqualEntitiesEachAndAnUnknownParamNameFails() throws Exception {
        Memo memo = new Memo();
        // Encrypts the fields in place; doDecrypt below reverses it on the same object.
        SecretHandler.doEncrypt(Memo.class.getName() + ".save", memo, secret);
        assertEquals(dbEncrypt("title"), memo.title);
        assertEquals("tag", memo.tag);
        assertEquals(3, memo.count);
        SecretHandler.doDecrypt(memo, secret);
        assertEquals("title", memo.title);

        // Lombok's equals makes these two persons equal, yet each must come out encrypted exactly
        // once, neither skipped as a duplicate nor encrypted twice.
        MapperMethod.ParamMap<Object> twins = new MapperMethod.ParamMap<>();
        twins.put("first", person("钱七", null, null));
        twins.put("second", person("钱七", null, null));
        SecretHandler.doEncrypt(PersonMapper.class.getName() + ".insert", twins, secret);
        assertEquals(dbEncrypt("钱七"), ((Person) twins.get("first")).getName());
        assertEquals(dbEncrypt("钱七"), ((Person) twins.get("second")).getName());

        // selectByPhone's EncryptParam names phone, but this map only holds mobile, so looking up
        // the annotated parameter fails with DataSecurityException.
        MapperMethod.ParamMap<Object> params = new MapperMethod.ParamMap<>();
        params.put("mobile", "13700000001");
        assertThrows(DataSecurityException.class,
                () -> SecretHandler.doEncrypt(PersonMapper.class.getName() + ".selectByPhone", params, secret));
    }

    @Test
    void selectsComeBackDecryptedWithTheDesensitizedFieldMasked() {
        Person stored = insert("孙八", "110101199001010002", "13700000002");

        // selectById returns decrypted fields, and the DesensitizedField on phone masks it in
        // mobile mode: 13700000002 keeps its first three and last four digits, giving 137****0002.
        Person one = personMapper.selectById(stored.getId());
        assertEquals("孙八", one.getName());
        assertEquals("110101199001010002", one.getIdCard());
        assertEquals("137****0002", one.getPhone());

        Person inList = personMapper.selectList(null).stream()
                .filter(p -> p.getId().equals(stored.getId())).findFirst().orElseThrow(AssertionError::new);
        // Single-row and list reads must decrypt and mask alike; Lombok's equals compares every
        // field.
        assertEquals(one, inList);
    }

    @Test
    void wrappersMatchAndSetEncryptedColumnsByPlainValue() {
        Person stored = insert("周九", "110101199001010003", "13700000003");

        // The wrapper encrypts the plain value before comparing, so eq on name matches the stored
        // ciphertext.
        assertEquals(stored.getId(), personMapper.selectOne(new EncryptLambdaQueryWrapper<Person>().eq(Person::getName, "周九")).getId());
        // in encrypts each list element; the value 1 matches no row, so the count stays at one.
        assertEquals(1L, personMapper.selectCount(new EncryptLambdaQueryWrapper<Person>().in(Person::getPhone, Arrays.asList("13700000003", "1"))));
        assertTrue(personMapper.selectList(new EncryptLambdaQueryWrapper<Person>().notIn(Person::getPhone, Collections.singletonList("13700000003")))
                .stream().noneMatch(p -> p.getId().equals(stored.getId())));

        // Both the set value and the eq condition are encrypted; with a null entity only the
        // wrapper's set clause supplies the update.
        personMapper.update(null, new EncryptLambdaUpdateWrapper<Person>().set(Person::getName, "吴十").eq(Person::getPhone, "13700000003"));
        // The raw read confirms the new name is stored encrypted, while selectById hands it back
        // decrypted.
        assertEquals(dbEncrypt("吴十"), jdbcTemplate.queryForObject("SELECT name FROM person WHERE id = ?", String.class, stored.getId()));
        assertEquals("吴十", personMapper.selectById(stored.getId()).getName());
    }

    @Test
    void cryptoTableHandlerEncryptsAndDecryptsByTableName() {
        // The mapping handler resolves the table name person to the Person entity and back, which
        // CryptoTableHandler relies on to find the annotated fields.
        assertEquals(Person.class, entityTableMappingHandler.getEntityClassByTableName("person"));
        assertEquals("person", entityTableMappingHandler.getTableNameByEntity(Person.class));

        Person person = person("郑一", "110101199001010004", "13700000004");
        // Encrypts the entity in place from Person's annotations; city has none and stays plain.
        cryptoTableHandler.processEncryptTable("person", person);
        assertEquals(dbEncrypt("郑一"), person.getName());
        assertEquals("上海", person.getCity());
        List<Person> people = Collections.singletonList(person);
        cryptoTableHandler.getDecryptTableData("person", people);
        assertEquals("郑一", person.getName());
        assertEquals("110101199001010004", person.getIdCard());

        // Maps are matched by key against entity fields: this row uses property names, the next
        // uses a column name, and the CAMEL_TO_UNDERSCORE format lets id_card match idCard.
        JSONObject row = JSONObject.of("name", "郑一", "idCard", "110101199001010004", "city", "上海");
        JSONObject column = JSONObject.of("id_card", "110101199001010004");
        cryptoTableHandler.getEncryptTableData("person", Collections.singletonList(row));
        cryptoTableHandler.getEncryptTableData("person", Collections.singletonList(column), FieldNameConverter.CaseFormat.CAMEL_TO_UNDERSCORE);
        assertEquals(JSONObject.of("name", dbEncrypt("郑一"), "idCard", dbEncrypt("110101199001010004"), "city", "上海"), row);
        assertEquals(dbEncrypt("110101199001010004"), column.get("id_card"));
        cryptoTableHandler.getDecryptTableData("person", Collections.singletonList(row));
        assertEquals("郑一", row.get("name"));

        Person other = person("郑一", null, null);
        // An unmapped table leaves the data untouched and returns the very same object.
        assertSame(other, cryptoTableHandler.getEncryptTableData("no_such_table", other));
        assertEquals("郑一", other.getName());
    }
}
