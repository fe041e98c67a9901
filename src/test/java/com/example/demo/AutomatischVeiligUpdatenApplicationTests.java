package com.example.demo;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

// No update server on port 1: the scheduled check this context starts never writes anything.
@SpringBootTest(properties = "updater.latest-version-url=http://localhost:1/latest-version.json")
class AutomatischVeiligUpdatenApplicationTests {

	@Autowired
	UpdaterService updaterService;

	@Test
	void startsWithUpdaterJoined() {
		assertThat(updaterService).isNotNull();
	}
}
