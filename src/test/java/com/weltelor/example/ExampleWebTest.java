/*
 * Spring Boot tests of the web side through MockMvc, the filter and the advice beans. Request
 * bodies are encrypted with the request key, IV and algorithm from SecretConfig; encrypted answers
 * arrive as a JSON string whose content is decrypted and parsed again. Other tests check that
 * enabling registers each part once, that the example's advice subclass replaces the library's,
 * that the filter wraps only annotated JSON requests, and how masking applies to responses and to
 * an annotated service method. Rows are inserted through the mapper with their own phone numbers
 * and looked up by id.
 */
package com.weltelor.example;

import cn.hutool.extra.spring.SpringUtil;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.weltelor.security.config.PathMatchWebConfig;
import com.weltelor.security.config.SecretConfig;
import com.weltelor.security.constant.SecurityConstants;
import com.weltelor.security.filter.DataSecurityDecryptFilter;
import com.weltelor.security.filter.EncryptHttpServletRequest;
import com.weltelor.security.handler.CryptoTableHandler;
import com.weltelor.security.handler.EntityTableMappingHandler;
import com.weltelor.security.interceptor.DesensitizedMethodAspect;
import com.weltelor.security.interceptor.DesensitizedResponseBodyAdvice;
import com.weltelor.security.interceptor.EncryptResponseBodyAdvice;
import com.weltelor.security.interceptor.EncryptRestControllerAdvice;
import com.weltelor.security.mybatis.MybatisParameterEncryptInterceptor;
import com.weltelor.security.mybatis.MybatisResultSetDecryptInterceptor;
import com.weltelor.security.util.CryptoUtil;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletRequest;

import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.core.MethodParameter;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.util.StreamUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.http.MediaType.APPLICATION_JSON;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

@SpringBootTest
@AutoConfigureMockMvc
class ExampleWebTest {

    /**
     * Plain JSON for one person; tests encrypt it, parse it or swap its name as each needs.
     */
    private static final String PERSON = "{\"name\":\"张三\",\"idCard\":\"110101199001011234\",\"phone\":\"13812345678\",\"city\":\"北京\"}";

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private ApplicationContext context;

    @Autowired
    private SecretConfig secret;

    @Autowired
    private PersonMapper personMapper;

    @Autowired
    private PersonService personService;

    @Autowired
    private DataSecurityDecryptFilter filter;

    /**
     * Encrypts as a client would, with the same request-side settings the filter decrypts with.
     */
    private String encrypt(String json) {
        return CryptoUtil.encrypt(json, secret.getReqSecretKey(), secret.getReqSecretIV(), secret.getReqAlgorithm());
    }

    private String decrypt(String cipher) {
        return CryptoUtil.decrypt(cipher, secret.getReqSecretKey(), secret.getReqSecretIV(), secret.getReqAlgorithm());
    }

    private String postEncrypted(String uri, String json) throws Exception {
        String body = mockMvc.perform(post(uri).contentType(APPLICATION_JSON).content(encrypt(json)))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // The encrypted response body is a JSON string literal; parsing it as String strips the
        // quotes and escapes before decryption.
        return decrypt(JSON.parseObject(body, String.class));
    }

    private Person insert(String name, String phone) {
        // Starts from the shared JSON so id card and city are filled; name and phone vary so each
        // test finds its own row.
        Person person = JSON.parseObject(PERSON, Person.class);
        person.setName(name);
        person.setPhone(phone);
        personMapper.insert(person);
        return person;
    }

    @Test
    void enablingRegistersEveryPart() {
        // A count of exactly one catches both a missing part and a part registered twice.
        for (Class<?> part : new Class<?>[]{DataSecurityDecryptFilter.class, DesensitizedResponseBodyAdvice.class,
                EncryptResponseBodyAdvice.class, EncryptRestControllerAdvice.class, DesensitizedMethodAspect.class,
                CryptoTableHandler.class, EntityTableMappingHandler.class, PathMatchWebConfig.class, SpringUtil.class}) {
            assertEquals(1, context.getBeansOfType(part).size(), part.getName());
        }
        // The two MyBatis interceptors are checked in the SqlSessionFactory configuration, where
        // they must be installed to act on statements.
        List<Class<?>> interceptors = context.getBean(SqlSessionFactory.class).getConfiguration().getInterceptors()
                .stream().map(Object::getClass).collect(Collectors.toList());
        assertTrue(interceptors.contains(MybatisParameterEncryptInterceptor.class), interceptors.toString());
        assertTrue(interceptors.contains(MybatisResultSetDecryptInterceptor.class), interceptors.toString());
    }

    @Test
    void aSubclassInTheApplicationReplacesTheLibrarysAdvice() {
        // getBeansOfType also returns subclasses, so a single entry of the example's class shows
        // the library's own advice was not registered.
        assertEquals(Collections.singletonList(ExampleEncryptResponseBodyAdvice.class),
                context.getBeansOfType(EncryptResponseBodyAdvice.class).values().stream().map(Object::getClass).collect(Collectors.toList()));
    }

    @Test
    void encryptRequestTakesCiphertextAndAnswersTheMaskedJsonEncrypted() throws Exception {
        // create is an EncryptRequest method: the filter decrypts the body, and the answer is
        // masked by its units and then encrypted.
        JSONObject person = JSON.parseObject(postEncrypted("/people", PERSON));

        // Name mode keeps the first character: 张三 becomes 张*.
        assertEquals("张*", person.get("name"));
        // front 3 and tail 4 keep 110 and 1234 of the 18-character id card and star the 11
        // characters between.
        assertEquals("110***********1234", person.get("idCard"));
        // phone has no unit here, yet its field-level mobile mask still applies.
        assertEquals("138****5678", person.get("phone"));
        assertEquals("北京", person.get("city"));
        // The id arrives as a JSON string and createdAt formatted as date and time, as the regex
        // requires.
        assertTrue(person.get("id") instanceof String, person.toString());
        assertTrue(person.getString("createdAt").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"), person.toString());
        // Masking applies only to the response; the stored row still decrypts to the full name.
        assertEquals("张三", personMapper.selectById(person.getLong("id")).getName());

        List<Person> people = Collections.singletonList(JSON.parseObject(PERSON, Person.class));
        // Index -1 makes a MethodParameter for create's return type, the form Spring passes to the
        // advice.
        MethodParameter createReturn = new MethodParameter(PersonController.class.getMethod("create", Person.class), -1);
        // Called directly with a list, the advice masks each element and encrypts the whole list
        // into one string; the three nulls stand for converter type, request and response.
        Object cipher = context.getBean(EncryptResponseBodyAdvice.class).beforeBodyWrite(people, createReturn, APPLICATION_JSON, null, null, null);
        assertEquals("张*", JSON.parseArray(decrypt((String) cipher)).getJSONObject(0).get("name"));
    }

    @Test
    void feignCallsSendAndGetPlainJson() throws Exception {
        // With the Feign header the filter passes the plain body through and the answer comes back
        // plain and unmasked: the name stays 李四 rather than 李*.
        String body = mockMvc.perform(post("/people").header(SecurityConstants.FEIGN_CLIENT_CALL, "true")
                .contentType(APPLICATION_JSON).content(PERSON.replace("张三", "李四")))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        assertEquals("李四", JSON.parseObject(body).getString("name"));
    }

    @Test
    void encryptControllerTakesCiphertextAndAnswersEncryptedWithItsUnits() throws Exception {
        // /secure/find sits in an EncryptController class, so its body is decrypted and its list
        // answer encrypted with the class-level units.
        Person stored = insert("王五", "13800002222");

        JSONArray people = JSON.parseArray(postEncrypted("/secure/find", "{\"phone\":\"13800002222\"}"));

        assertEquals(1, people.size());
        assertEquals(String.valueOf(stored.getId()), people.getJSONObject(0).get("id"));
        // name has no unit on this controller, so it comes back in full.
        assertEquals("王五", people.getJSONObject(0).get("name"));
        // idCard mode keeps only the last four characters: 14 stars then 1234.
        assertEquals("**************1234", people.getJSONObject(0).get("idCard"));
    }

    /**
     * Runs the filter alone and returns the request it handed to the chain, or null if it answered
     * without calling the chain.
     */
    private ServletRequest passedOn(MockHttpServletRequest request, MockHttpServletResponse response) throws Exception {
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(request, response, chain);
        return chain.getRequest();
    }

    private static MockHttpServletRequest request(String method, String contentType, String body) {
        MockHttpServletRequest request = new MockHttpServletRequest(method, "/people");
        request.setContentType(contentType);
        request.setContent(body.getBytes(StandardCharsets.UTF_8));
        return request;
    }

    @Test
    void filterDecryptsOnlyAnnotatedRequestsAndAnswersAFailedLookupWithAnError() throws Exception {
        // An annotated JSON POST is wrapped, and reading the wrapper yields the original
        // plaintext.
        ServletRequest decrypted = passedOn(request("POST", "application/json", encrypt(PERSON)), new MockHttpServletResponse());
        assertTrue(decrypted instanceof EncryptHttpServletRequest);
        assertEquals(PERSON, StreamUtils.copyToString(decrypted.getInputStream(), StandardCharsets.UTF_8));

        // Multipart bodies, Feign calls and requests to handlers without encryption pass through
        // as the same object.
        MockHttpServletRequest multipart = request("POST", "multipart/form-data; boundary=x", "--x--");
        assertSame(multipart, passedOn(multipart, new MockHttpServletResponse()));
        MockHttpServletRequest feign = request("POST", "application/json", PERSON);
        feign.addHeader(SecurityConstants.FEIGN_CLIENT_CALL, "true");
        assertSame(feign, passedOn(feign, new MockHttpServletResponse()));
        MockHttpServletRequest unannotated = request("GET", null, "");
        assertSame(unannotated, passedOn(unannotated, new MockHttpServletResponse()));

        MockHttpServletResponse response = new MockHttpServletResponse();
        // No handler matches DELETE /people, so the lookup fails and the filter writes this JSON
        // error instead of calling the chain.
        assertNull(passedOn(request("DELETE", null, ""), response));
        assertEquals("{\"code\":500,\"message\":\"Request method 'DELETE' not supported\"}", response.getContentAsString());
    }

    @Test
    void desensitizedRequestAnswersTheMaskedJsonAndWithoutUnitsTheBodyAsItIs() throws Exception {
        Person stored = insert("赵六", "13800003333");

        // The GET handler is DesensitizedRequest: its id card unit applies and phone keeps its
        // field-level mobile mask, with no encryption.
        String body = mockMvc.perform(get("/people/" + stored.getId())).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);

        JSONObject person = JSON.parseObject(body);
        assertEquals("赵六", person.get("name"));
        assertEquals("**************1234", person.get("idCard"));
        assertEquals("138****3333", person.get("phone"));

        MethodParameter getReturn = new MethodParameter(PersonController.class.getMethod("get", Long.class), -1);
        // Called directly with a list, this advice returns a JSONArray with each element masked.
        Object masked = context.getBean(DesensitizedResponseBodyAdvice.class)
                .beforeBodyWrite(Collections.singletonList(JSON.parseObject(PERSON, Person.class)), getReturn, APPLICATION_JSON, null, null, null);
        assertEquals("**************1234", ((JSONArray) masked).getJSONObject(0).get("idCard"));

        String list = mockMvc.perform(get("/people")).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // list's names are masked by maskNames; rows from other tests may be present, so any match
        // is enough.
        assertTrue(JSON.parseArray(list).stream().anyMatch(item -> "赵*".equals(((JSONObject) item).get("name"))), list);
    }

    @Test
    void desensitizedMethodMasksAMapInPlaceAnObjectAsACopyAndAListAsAJsonArray() {
        Map<String, Object> map = new HashMap<>();
        map.put("name", "张三丰");
        map.put("friend", new HashMap<>(Collections.singletonMap("name", "李四")));
        // A map is masked in place, nested maps included, and the same instance comes back; 张三丰
        // keeps its first character and becomes 张**.
        assertSame(map, personService.maskNames(map));
        assertEquals("张**", map.get("name"));
        assertEquals("李*", ((Map<?, ?>) map.get("friend")).get("name"));

        Person person = JSON.parseObject(PERSON, Person.class);
        // A bean comes back as a masked copy: the original keeps its name, and idCard is untouched
        // because no unit names it.
        Person copy = (Person) personService.maskNames(person);
        assertNotSame(person, copy);
        assertEquals("张*", copy.getName());
        assertEquals("110101199001011234", copy.getIdCard());
        assertEquals("张三", person.getName());

        // A list comes back as a JSONArray of masked elements.
        JSONArray list = (JSONArray) personService.maskNames(Collections.singletonList(person));
        assertEquals("张*", list.getJSONObject(0).get("name"));
    }
}
