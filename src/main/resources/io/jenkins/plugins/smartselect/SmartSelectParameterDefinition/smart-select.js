/*
 * The smart select on the build page: keeps the hidden value (the selected values joined with
 * commas) in step with the list, filters the list as one types, and asks the options endpoint
 * for the options of a parameter that depends on others, or whose REST list is refreshed.
 */
Behaviour.specify(".smart-select", "smart-select", 0, function (root) {
  const select = root.querySelector(".smart-select-options");
  const value = root.querySelector("input[name='value']");
  const search = root.querySelector(".smart-select-search");
  const refresh = root.querySelector(".smart-select-refresh");
  const error = root.querySelector(".smart-select-error");
  const form = root.closest("form");
  const parents = dependencies(root);

  function store() {
    const joined = Array.from(select.selectedOptions, (option) => option.value).join(",");
    if (value.value !== joined) {
      value.value = joined;
      // Parameters that depend on this one listen for its changes.
      value.dispatchEvent(new Event("change", { bubbles: true }));
    }
  }

  function filter() {
    const text = search ? search.value.toLowerCase() : "";
    for (const option of select.options) {
      option.hidden = text !== "" && !option.label.toLowerCase().includes(text);
    }
  }

  function showError(message) {
    error.textContent = message || "";
    error.hidden = !message;
  }

  // Each parameter on the build page is a block named "parameter" holding its name and value.
  function block(name) {
    for (const candidate of form.querySelectorAll("[name='parameter']")) {
      const nameField = candidate.querySelector("input[name='name']");
      if (nameField && nameField.value === name) {
        return candidate;
      }
    }
    return null;
  }

  function dependencies(element) {
    return element.dataset.dependsOn ? element.dataset.dependsOn.split(",") : [];
  }

  function valueField(name) {
    const parent = block(name);
    return parent && parent.querySelector("[name='value']");
  }

  // The parents' current values, and their own parents', which the endpoint resolves first.
  function parentValues(names, values) {
    for (const name of names) {
      const field = valueField(name);
      if (field && !(name in values)) {
        values[name] = field.type === "checkbox" ? String(field.checked) : field.value;
        parentValues(dependencies(block(name)), values);
      }
    }
    return values;
  }

  function load(reload) {
    const values = parentValues(parents, {});
    const headers = { "Content-Type": "application/x-www-form-urlencoded" };
    if (document.head.dataset.crumbHeader) {
      headers[document.head.dataset.crumbHeader] = document.head.dataset.crumbValue;
    }
    // The build form's action is the job's build URL, so the endpoint resolves under the job's URL.
    const jobUrl = new URL(form.getAttribute("action") || "", document.baseURI);
    const url = new URL("descriptorByName/io.jenkins.plugins.smartselect.SmartSelectParameterDefinition/options", jobUrl);
    const body = new URLSearchParams({ name: root.dataset.name, parents: JSON.stringify(values), refresh: String(reload) });
    fetch(url, { method: "POST", headers: headers, body: body })
      .then((response) => {
        if (!response.ok) {
          throw new Error(response.status + " " + response.statusText);
        }
        return response.json();
      })
      .then((answer) => {
        const data = answer.data || {};
        const selected = (data.defaultValue || "").split(",");
        select.replaceChildren(...(data.options || []).map((option) =>
          new Option(option.label, option.value, false, selected.includes(option.value))));
        filter();
        store();
        showError(data.error);
      })
      .catch((failure) => showError(failure.message));
  }

  select.addEventListener("change", store);
  if (search) {
    search.addEventListener("input", filter);
  }
  if (refresh) {
    refresh.addEventListener("click", () => load(true));
  }
  if (parents.length > 0) {
    for (const name of parents) {
      const field = valueField(name);
      if (field) {
        field.addEventListener("change", () => load(false));
      }
    }
    load(false);
  }
});
