package zennevel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MathemTest {

    // nextDouble() меньше 0.001 пишется как "9.7E-4": токен не должен падать на таком числе
    @Test
    void tokenIsMadeFromEveryRandomDouble() {
        for (int i = 0; i < 20000; i++) {
            assertTrue(Mathem.getRandToken() >= 0);
        }
    }
}
