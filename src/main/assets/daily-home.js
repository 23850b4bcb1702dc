(document.documentElement.classList.add('garrotra-daily-home'),document.documentElement.classList.contains('garrotra-daily-home'))
