window.onload = function () {
	document.getElementById("status").textContent = "Ready";
};
