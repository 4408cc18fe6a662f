package cn.com.tallera.gismanager.servermanager.aspect;

import java.util.Collections;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoints behind the guards, for the tests of the guards and of the envelope of a bare result.
 */
@RestController
public class GuardedTestController {

    @LoginCheck
    @GetMapping("/test/login-checked")
    public Map<String, String> loginChecked() {
        return Collections.singletonMap("guard", "login");
    }

    @RootUserCheck
    @GetMapping("/test/root-checked")
    public boolean rootChecked() {
        return true;
    }

}
