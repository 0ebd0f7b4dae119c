package obrevex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.Period;

import org.junit.jupiter.api.Test;

class TimeToolsTest
{
	/** The age in months counts only completed months: a birth day later in the month than today's is not yet one. */
	@Test
	void ageInMonthsCountsOnlyCompletedMonths()
	{
		LocalDate today = LocalDate.now();
		for (LocalDate birth = today.minusYears(3); !birth.isAfter(today); birth = birth.plusDays(1)) {
			int birthDate = birth.getYear() * 10000 + birth.getMonthValue() * 100 + birth.getDayOfMonth();
			int months = (int) Period.between(birth, today).toTotalMonths();
			assertEquals(months, TimeTools.getAgeInMonths(birthDate), "born " + birth);
			assertEquals(months, ralradex.tools.RxTimeTools.getAgeInMonths(birthDate), "born " + birth);
			assertEquals(months, obrera.tools.TimeTools.getAgeInMonths(birthDate), "born " + birth);
		}
	}
}
